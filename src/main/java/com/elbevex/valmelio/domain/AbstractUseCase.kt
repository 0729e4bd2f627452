/*
 * Runs a subclass-supplied Single on each execute call and posts its outcome into LiveData as
 * Success or Error, logging errors first; execute itself posts no Loading.
 */
package com.elbevex.valmelio.domain

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.elbevex.valmelio.core.Result

import io.reactivex.Single

import timber.log.Timber

abstract class AbstractUseCase<T> : UseCase {
    protected val _result = MutableLiveData<Result<T>>()
    val result: LiveData<Result<T>> = _result

    override fun execute() = getExecutable().subscribe(
        { _result.postValue(Result.Success(it)) },
        {
            Timber.e(it)
            _result.postValue(Result.Error(it))
        }
    )

    abstract fun getExecutable(): Single<T>
}
