package com.britedor.learningmaterial.di

import com.britedor.learningmaterial.data.remote.QuizletServiceApi
import com.britedor.learningmaterial.data.service.QuizletService

import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

/**
 * Registers one QuizletService built from the application context and the QuizletServiceApi
 * singleton, so remoteDataSourceModule must be loaded too.
 */
val serviceModule = module {
    single {
        QuizletService(androidContext(), get<QuizletServiceApi>())
    }
}
