/*
 * Bridges a LiveData of Result into callbacks bound to a lifecycle owner: each result publishes
 * its loading flag to the shared subject, then Success data goes to onSuccess and an Error
 * throwable to onError.
 */
package com.elbevex.valmelio.core

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

import io.reactivex.subjects.BehaviorSubject

class LiveResultObserver<T>(
    private val lifecycleOwner: LifecycleOwner,
    private val loadingSubject: BehaviorSubject<Boolean>,
    private val onError: (Throwable) -> Unit
) {
    fun observe(
        liveData: LiveData<Result<T>>,
        onSuccess: (T) -> Unit,
    ) {
        liveData.observe(
            lifecycleOwner,
            Observer { result ->
                loadingSubject.onNext(result.isLoading)
                when (result) {
                    is Result.Success -> {
                        onSuccess(result.data)
                    }

                    is Result.Error -> {
                        onError(result.throwable)
                    }

                    else -> {

                    }
                }
            }
        )
    }
}
