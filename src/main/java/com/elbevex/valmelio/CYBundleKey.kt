/*
 * Holds the Bundle key that putDate and getDate share.
 */
package com.elbevex.valmelio

object CYBundleKey {
    const val DATE = "date"
}
