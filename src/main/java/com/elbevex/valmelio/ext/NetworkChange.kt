/*
 * Models each network callback event as a NetworkChange subtype that holds the network and
 * whatever data that event carries. The Unavailable event holds nothing. Only CapabilitiesChanged
 * offers transport shortcuts. The base class gives type checks for the two events that carry
 * capabilities.
 */
package com.elbevex.valmelio.ext

import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities

sealed class NetworkChange {
    data class Available(val network: Network, val capabilities: NetworkCapabilities) : NetworkChange()
    data class CapabilitiesChanged(val network: Network, val capabilities: NetworkCapabilities) : NetworkChange() {
        /**
         * These are recomputed from the stored capabilities on every read. They are not
         * constructor properties, so they take no part in data-class equality.
         */
        val hasCellular: Boolean
            get() = capabilities.hasCellular()

        val hasWifi: Boolean
            get() = capabilities.hasWifi()
    }

    data class Losing(val network: Network, val maxMsToLive: Int) : NetworkChange()
    data class Lost(val network: Network) : NetworkChange()
    object Unavailable : NetworkChange()
    data class LinkPropertiesChanged(val network: Network, val linkProperties: LinkProperties) : NetworkChange()

    val isAvailable: Boolean
        get() = this is Available

    val isCapabilitiesChanged: Boolean
        get() = this is CapabilitiesChanged
}
