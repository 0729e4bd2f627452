/*
 * Returns the RSSI of the current Wi-Fi connection, or null when connectionInfo is null.
 */
package com.elbevex.valmelio.ext

import android.net.wifi.WifiManager

fun WifiManager.getRSSI(): Int? = connectionInfo?.rssi
