/*
 * Starts Koin dependency injection with the application context and the service, remote data
 * source and view model modules. Calling startKoin a second time throws.
 */
package com.britedor.learningmaterial.ext

import com.britedor.learningmaterial.GoGoGoApplication
import com.britedor.learningmaterial.di.remoteDataSourceModule
import com.britedor.learningmaterial.di.serviceModule
import com.britedor.learningmaterial.di.viewModelModule

import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

fun GoGoGoApplication.di() {
    startKoin {
        androidContext(applicationContext)
        modules(
            listOf(
                serviceModule, remoteDataSourceModule,
                viewModelModule
            )
        )
    }
}
