/*
 * Puts the default NFC adapter into reader mode for NFC-A and NFC-V tags, and passes each
 * discovered tag as NfcData to every registered callback; enable and disable take the same
 * activity.
 */
package valmelio.domain.service

import android.app.Activity
import android.content.Context
import android.nfc.NfcAdapter
import android.nfc.Tag
import timber.log.Timber

class NfcReader(private val context: Context) {

    /**
     * Lazy and nullable: null when the device has no NFC hardware, which makes enable and disable
     * silent no-ops.
     */
    private val nfcAdapter: NfcAdapter? by lazy { NfcAdapter.getDefaultAdapter(context) }

    private val callbacks: MutableList<(NfcData) -> Unit> = mutableListOf()

    fun addCallback(callback: (NfcData) -> Unit) {
        callbacks += callback
        Timber.d("addCallback, callbacks = ${callbacks.size}")
    }

    fun removeCallback(callback: (NfcData) -> Unit) {
        // Removal matches by equality, so the same lambda instance that was passed to addCallback
        // must be passed here.
        callbacks -= callback
        Timber.d("removeCallback, callbacks = ${callbacks.size}")
    }

    fun enable(activity: Activity) {
        nfcAdapter?.run {
            // If the adapter is switched off in settings, reader mode is skipped and only an error
            // is logged.
            if (isEnabled) {
                Timber.d("enableReaderMode")
                enableReaderMode(
                    activity,
                    { tag: Tag ->
                        Timber.d("${tag.id} ${tag.techList.contentToString()}")
                        onTagDiscovered(tag)
                    },
                    READER_FLAGS,
                    null)
            } else {
                Timber.e("nfcAdapter is not enabled")
            }
        }
    }

    fun disable(activity: Activity) {
        nfcAdapter?.run {
            disableReaderMode(activity)
            Timber.d("disableReaderMode")
        }
    }

    private fun onTagDiscovered(tag: Tag) {
        callbacks.forEach { it(NfcData(tag)) }
    }

    companion object {
        private const val READER_FLAGS =
            NfcAdapter.FLAG_READER_NFC_A or
                    NfcAdapter.FLAG_READER_NFC_V
    }
}
