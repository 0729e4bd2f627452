/*
 * Base activity that gives subclasses a main-thread coroutine scope, which is cancelled in
 * onDestroy. It also provides an AutoDispose scope ending at ON_DESTROY and permission requests
 * backed by RxPermissions. CYCompatFragment reaches those permission methods through its host.
 */
package com.elbevex.valmelio

import androidx.annotation.CheckResult
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle

import com.tbruyelle.rxpermissions2.RxPermissions
import com.uber.autodispose.ScopeProvider
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider

import io.reactivex.Observable
import io.reactivex.ObservableTransformer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

@Deprecated(
    message = "改用cykit.activity.CYCompatActivity",
    level = DeprecationLevel.WARNING
)
abstract class CYCompatActivity: AppCompatActivity(),
    CoroutineScope by MainScope() {
    @Deprecated(
        message = "改用autoDispose(lifeCycleOwner)",
        level = DeprecationLevel.WARNING
    )
    /**
     * Built on first access, then reused to dispose streams when the activity reaches ON_DESTROY.
     */
    protected val scopeProvider: ScopeProvider by lazy {
        AndroidLifecycleScopeProvider.from(
            this,
            Lifecycle.Event.ON_DESTROY
        )
    }

    /**
     * Built lazily and kept for the activity's lifetime, so every permission request goes through
     * one instance.
     */
    private val rxPermissions: RxPermissions by lazy {
        RxPermissions(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the MainScope job stops coroutines launched from this activity so they cannot
        // outlive it.
        cancel()
    }

    protected fun getIntExtra(key: String, defaultValue: Int = -1): Int {
        return intent.getIntExtra(key, defaultValue)
    }

    @CheckResult
    fun requestPermissions(vararg permissions: String): Observable<Boolean> {
        return rxPermissions.request(*permissions)
    }

    @CheckResult
    fun <T> ensure(vararg permissions: String): ObservableTransformer<T, Boolean> {
        return rxPermissions.ensure(*permissions)
    }
}
