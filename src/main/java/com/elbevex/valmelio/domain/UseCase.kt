/*
 * Contract for starting work and returning a Disposable to cancel it.
 */
package com.elbevex.valmelio.domain

import io.reactivex.disposables.Disposable

interface UseCase {
    fun execute(): Disposable
}
