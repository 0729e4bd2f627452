/*
 * Turns a request for voice-call audio focus into an Observable of AudioFocus changes. It uses the
 * AudioFocusRequest API on Oreo and later and the listener-based API before that. Both paths
 * request focus on subscribe, map every listener callback through AudioFocus.from, and release
 * focus when the subscription is disposed. Neither path ever completes or emits an error.
 */
package com.elbevex.valmelio.ext

import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import com.elbevex.valmelio.model.AudioFocus
import io.reactivex.Observable
import timber.log.Timber

private fun AudioManager.oreoRequestVoiceCallFocus(): Observable<AudioFocus> {
    val playbackAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
    // Each subscription issues its own focus request, abandoned when it is disposed, and every
    // listener callback becomes an AudioFocus emission.
    return Observable.create<AudioFocus> { emitter ->
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                .setAudioAttributes(playbackAttributes)
                .setOnAudioFocusChangeListener {
                    emitter.onNext(AudioFocus.from(it))
                }
                .build()
        // The result is only logged. A failed or delayed request still returns a stream that stays
        // open until it is disposed.
        when (requestAudioFocus(request)) {
            AudioManager.AUDIOFOCUS_REQUEST_FAILED -> Timber.e("AUDIOFOCUS_REQUEST_FAILED")
            AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> Timber.d("AUDIOFOCUS_REQUEST_GRANTED")
            AudioManager.AUDIOFOCUS_REQUEST_DELAYED -> Timber.e("AUDIOFOCUS_REQUEST_DELAYED")
        }
        // The cancellable is set after the request whatever its result, so disposing always calls
        // abandonAudioFocusRequest, even for a request that was not granted.
        emitter.setCancellable { abandonAudioFocusRequest(request) }
    }
}

private fun AudioManager.legacyRequestVoiceCallFocus(): Observable<AudioFocus> {
    // The pre-Oreo path asks for permanent focus on the voice-call stream, abandoned on dispose,
    // and ignores the request result.
    return Observable.create { emitter ->
        val listener = AudioManager.OnAudioFocusChangeListener {
            emitter.onNext(AudioFocus.from(it))
        }
        requestAudioFocus(listener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN)
        emitter.setCancellable { abandonAudioFocus(listener) }
    }
}

/**
 * The path is chosen by the running SDK level when this is called. The returned Observable does
 * nothing until it is subscribed.
 */
fun AudioManager.requestVoiceCallFocus(): Observable<AudioFocus> {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        oreoRequestVoiceCallFocus()
    } else {
        legacyRequestVoiceCallFocus()
    }
}
