/*
 * Names integer audio-focus codes; isLoss is true only for the three negative codes.
 */
package com.elbevex.valmelio.model

enum class AudioFocus (val rawValue: Int) {
    NONE(0),
    GAIN(1),
    GAIN_TRANSIENT(2),
    GAIN_TRANSIENT_EXCLUSIVE(4),
    GAIN_TRANSIENT_MAY_DUCK(3),
    LOSS(-1),
    LOSS_TRANSIENT(-2),
    LOSS_TRANSIENT_CAN_DUCK(-3);

    companion object {
        fun from(rawValue: Int): AudioFocus {
            values().forEach {
                if (it.rawValue == rawValue) return it
            }
            // A code that matches no constant, such as 5, maps to NONE.
            return NONE
        }
    }

    val isLoss: Boolean get() = this == LOSS || this == LOSS_TRANSIENT || this == LOSS_TRANSIENT_CAN_DUCK
}
