/*
 * Reads and writes Intent extras that carry custom flags and audio playback state.
 */
package com.britedor.learningmaterial.ext

import android.content.Intent

import com.britedor.learningmaterial.Constants

fun Intent.putCustomFlags(flags: Int) {
    putExtra(IntentConstants.CUSTOM_FLAGS, flags)
}

fun Intent.getCustomFlags(): Int {
    // Returns 0 when no custom flags were put.
    return getIntExtra(IntentConstants.CUSTOM_FLAGS, 0)
}

fun Intent.isAudioPlayStarted(): Boolean {
    // A missing extras bundle or key gives -1, which equals no AUDIO_STATE ordinal, so the check
    // is false.
    val play = extras?.getInt("play_state", -1) ?: -1
    return Constants.AUDIO_STATE.START.ordinal == play
}

fun Intent.isAudioPlayPaused(): Boolean {
    val play = extras?.getInt("play_state", -1) ?: -1
    return Constants.AUDIO_STATE.PAUSE.ordinal == play
}

fun Intent.getAudioPlayType(): String {
    return extras?.getString("play_type", "") ?: ""
}

fun Intent.isPlayConversation(): Boolean {
    return getAudioPlayType() == "play_conversation"
}
