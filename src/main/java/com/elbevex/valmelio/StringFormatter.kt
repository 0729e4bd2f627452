/*
 * Turns meters into display text; for example, 1234 is shown as 1.2 kilometers.
 */
package com.elbevex.valmelio

fun formatDistance(meter: Int): String {
    return if (meter < 0) {
        "無法計算"
    } else if (meter < 1000) {
        "${meter}公尺"
    } else {
        String.format("%.1f公里", meter * 0.001f)
    }
}
