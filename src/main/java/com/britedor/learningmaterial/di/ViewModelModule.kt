/*
 * Lets Koin create DownloadBooksViewModel instances, each given the application context rather
 * than an activity.
 */
package com.britedor.learningmaterial.di

import com.britedor.learningmaterial.DownloadBooksViewModel

import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val viewModelModule = module {
    viewModel {
        DownloadBooksViewModel(androidContext())
    }
}
