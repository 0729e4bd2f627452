/*
 * Wraps a discovered NFC tag as the payload for reader callbacks.
 */
package valmelio.domain.service

import android.nfc.Tag

data class NfcData(
    val tag: Tag,
)
