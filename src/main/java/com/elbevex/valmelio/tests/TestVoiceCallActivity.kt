/*
 * Test screen that requests voice-call audio focus through an AudioManager extension. It logs each
 * AudioFocus value the stream emits, and any error, for as long as the activity lives.
 */
package com.elbevex.valmelio.tests

import android.media.AudioManager
import android.os.Bundle

import com.elbevex.valmelio.CYCompatActivity
import com.elbevex.valmelio.R
import com.elbevex.valmelio.ext.requestVoiceCallFocus
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider

import timber.log.Timber

class TestVoiceCallActivity : CYCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test_voice_call)

        val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        val observable = audioManager.requestVoiceCallFocus()
        // The subscription is made in onCreate, so AutoDispose ends it in onDestroy.
        observable.doOnDispose { }
                .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe({
                    Timber.d("AudioFocus = $it")
                }, {
                    // Errors are logged at debug level, not error level.
                    Timber.d(it)
                })
    }
}
