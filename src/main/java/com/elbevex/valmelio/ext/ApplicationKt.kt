/*
 * Registers this application with RxActivityResult and does nothing else.
 */
package com.elbevex.valmelio.ext

import android.app.Application
import rx_activity_result2.RxActivityResult

fun Application.initValmeLio() {
    RxActivityResult.register(this)
}
