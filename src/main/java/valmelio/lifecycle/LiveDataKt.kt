/*
 * Merges two LiveData sources into one that emits a Pair of their latest non-null values.
 */
package valmelio.lifecycle

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

/**
 * 結合兩個LiveData成為一個新的LiveData
 *
 * 當兩個LiveData都有值時，會把兩個值組合成一個Pair
 */
fun <A, B> LiveData<A>.combineLatest(b: LiveData<B>): LiveData<Pair<A, B>> = MediatorLiveData<Pair<A, B>>().apply {
    var lastA: A? = null
    var lastB: B? = null

    addSource(this@combineLatest) {
        // A null from either source clears the combined value, and it stays null until both
        // sources are non-null again.
        if (it == null && value != null) {
            value = null
        }
        lastA = it
        if (lastA != null && lastB != null) {
            this.value = lastA!! to lastB!!
        }
    }

    addSource(b) {
        if (it == null && value != null) {
            value = null
        }
        lastB = it
        if (lastA != null && lastB != null) {
            this.value = lastA!! to lastB!!
        }
    }
}
