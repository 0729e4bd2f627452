/*
 * Enum with two values, Horizontal and Vertical.
 */
package com.elbevex.valmelio.core

enum class Orientation {
    @Suppress("EnumEntryName")
    Horizontal,

    @Suppress("EnumEntryName")
    Vertical
}
