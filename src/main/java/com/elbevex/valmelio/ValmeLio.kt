/*
 * Registers the Application with RxActivityResult through a deprecated, Java-static init that
 * points callers to Application.initValmeLio.
 */
package com.elbevex.valmelio

import android.app.Application

import kotlin.jvm.JvmStatic

import rx_activity_result2.RxActivityResult

object ValmeLio {
    @JvmStatic
    @Deprecated(
        message = "改用Application.initValmeLio",
        replaceWith = ReplaceWith("Application.initValmeLio")
    )
    fun init(application: Application) {
        RxActivityResult.register(application)
    }
}
