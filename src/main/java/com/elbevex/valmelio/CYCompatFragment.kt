/*
 * Base fragment with a MainScope cancelled in onDestroy. It forwards permission requests to its
 * host, which must be a CYCompatActivity.
 */
package com.elbevex.valmelio

import android.content.Context

import androidx.annotation.CheckResult
import androidx.fragment.app.Fragment

import io.reactivex.Observable
import io.reactivex.ObservableTransformer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

abstract class CYCompatFragment: Fragment(), CoroutineScope by MainScope() {

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Rejecting other hosts at attach time keeps the casts below from meeting a different
        // activity type.
        if ((context is CYCompatActivity).not()) {
            throw RuntimeException("context is not CYCompatActivity")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        cancel()
    }

    @CheckResult
    fun <T> ensurePermissions(vararg permissions: String): ObservableTransformer<T, Boolean> {
        // activity is null when the fragment is detached, so these calls are only valid while it
        // is attached.
        return (activity as CYCompatActivity).ensure(*permissions)
    }

    @CheckResult
    fun requestPermissions(vararg permissions: String): Observable<Boolean> {
        return (activity as CYCompatActivity).requestPermissions(*permissions)
    }
}
