/*
 * Tests the result wrappers and the LiveData and Rx plumbing around them: StatefulResult and
 * Result flags and strings, LiveResultObserver splitting a Result stream into loading, data and
 * error, use cases that publish their outcome to LiveData, and combineLatest over two LiveData.
 * The hand-built lifecycle owner lets a test move the observer to resumed and then destroyed, and
 * the main looper is idled wherever a value arrives through it.
 */
package com.elbevex.valmelio

import android.app.Application
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.MutableLiveData
import com.elbevex.valmelio.core.LiveResultObserver
import com.elbevex.valmelio.core.Result
import com.elbevex.valmelio.domain.AbstractUseCase
import com.elbevex.valmelio.domain.ObservableUseCase
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import valmelio.core.StatefulResult
import valmelio.lifecycle.combineLatest
import java.io.IOException

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResultsTest {

    /**
     * A LifecycleOwner whose state the test sets directly through its registry.
     */
    private val owner = object : LifecycleOwner {
        val registry = LifecycleRegistry(this)
        override fun getLifecycle(): Lifecycle = registry
    }

    @Test
    fun statefulResultStates() {
        val error = StatefulResult.Error(IOException("offline"))
        assertTrue(StatefulResult.Loading.isLoading())
        assertTrue(StatefulResult.Success(3).isSuccess())
        assertTrue(error.isError() && !error.isSuccess() && !error.isLoading())
        assertEquals("Success(data=3)", StatefulResult.Success(3).toString())
        assertEquals("Loading", StatefulResult.Loading.toString())
        // Error prints as its throwable does, and localizedMessage forwards that throwable's
        // message.
        assertEquals("java.io.IOException: offline", error.toString())
        assertEquals("offline", error.localizedMessage)
        // With no message on the throwable, localizedMessage throws NullPointerException rather
        // than returning null.
        assertThrows<NullPointerException> { StatefulResult.Error(IOException()).localizedMessage }
        assertTrue(Result.Loading.isLoading && Result.Success("a").isSuccess && Result.Error(error.throwable).isError)
    }

    @Test
    fun liveResultObserverReportsLoadingThenDataOrError() {
        // LiveData only delivers to owners that are at least started, so the owner is resumed
        // before any value is set.
        owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        val loading = BehaviorSubject.create<Boolean>()
        val loadingValues = loading.test()
        val errors = mutableListOf<Throwable>()
        val data = mutableListOf<Int>()
        val live = MutableLiveData<Result<Int>>()
        LiveResultObserver<Int>(owner, loading) { errors += it }.observe(live) { data += it }
        live.value = Result.Loading
        live.value = Result.Success(5)
        live.value = Result.Error(IOException("x"))
        // Loading pushes true while Success and Error each push false, giving true, false, false;
        // only Success reaches the data callback.
        loadingValues.assertValues(true, false, false)
        assertEquals(listOf(5), data)
        assertEquals("x", errors.single().message)
        // Once destroyed, LiveData drops the observer, so 6 is never delivered.
        owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        live.value = Result.Success(6)
        assertEquals(listOf(5), data)
    }

    @Test
    fun useCasesPostTheirResults() {
        val single = object : AbstractUseCase<Int>() {
            var next: Single<Int> = Single.just(42)
            override fun getExecutable() = next
        }
        single.execute()
        // The outcome reaches result through the main looper, which idle() runs before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Result.Success(42), single.result.value)
        // execute calls getExecutable again on each run, so swapping next changes the second
        // outcome.
        single.next = Single.error(IOException("down"))
        single.execute()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("down", (single.result.value as Result.Error).throwable.message)

        val stream = object : ObservableUseCase<String>() {
            override fun getExecutable() = Observable.just("a", "b").concatWith(Observable.error(IOException("cut")))
        }
        val seen = mutableListOf<Result<String>>()
        stream.result.observeForever { seen += it }
        stream.execute()
        shadowOf(Looper.getMainLooper()).idle()
        // The error after "a" and "b" ends the stream, and the last Result seen is an Error.
        assertTrue(seen.last().isError)
    }

    @Test
    fun combineLatestPairsOnlyWhenBothHaveValues() {
        val a = MutableLiveData<Int>()
        val b = MutableLiveData<String>()
        val combined = a.combineLatest(b)
        val seen = mutableListOf<Pair<Int, String>?>()
        combined.observeForever { seen += it }
        a.value = 1
        // With b still unset, nothing is combined.
        assertNull(combined.value)
        b.value = "x"
        assertEquals(1 to "x", combined.value)
        a.value = null
        assertNull(combined.value)
        a.value = 2
        // Setting a to 1 alone emitted nothing, but setting it to null emitted null; each later
        // change pairs again with b's current value.
        assertEquals(listOf(1 to "x", null, 2 to "x"), seen)
    }
}
