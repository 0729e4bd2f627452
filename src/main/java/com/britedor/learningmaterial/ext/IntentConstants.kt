/*
 * Holds the extra key shared by putCustomFlags and getCustomFlags.
 */
package com.britedor.learningmaterial.ext

class IntentConstants {
    companion object {
        const val CUSTOM_FLAGS = "custom_flags"
    }
}
