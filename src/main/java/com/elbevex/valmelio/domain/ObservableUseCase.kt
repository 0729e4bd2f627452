/*
 * Subscribes to a subclass's Observable and posts each emitted item as Success and an error as
 * Error, without logging.
 */
package com.elbevex.valmelio.domain

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.elbevex.valmelio.core.Result

import io.reactivex.Observable

abstract class ObservableUseCase<T : Any> : UseCase {
    private val _result = MutableLiveData<Result<T>>()
    val result: LiveData<Result<T>> get() = _result

    /**
     * Completion posts nothing, and postValue keeps only the latest pending value, so rapid
     * emissions may reach observers as just the last one.
     */
    override fun execute() = getExecutable().subscribe(
        { _result.postValue(Result.Success(it)) },
        { _result.postValue(Result.Error(it)) }
    )

    protected abstract fun getExecutable(): Observable<T>
}
