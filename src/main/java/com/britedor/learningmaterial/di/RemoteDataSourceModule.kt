/*
 * Koin module that builds one shared OkHttpClient and, from it, one Retrofit implementation of
 * QuizletServiceApi, both as singletons.
 */
package com.britedor.learningmaterial.di

import com.britedor.learningmaterial.Constants
import com.britedor.learningmaterial.data.remote.QuizletServiceApi
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import java.util.concurrent.TimeUnit

import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import org.koin.dsl.module

import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

val remoteDataSourceModule = module {
    single { createOkHttpClient() }
    single {
        val okHttpClient = get<OkHttpClient>()
        // KotlinJsonAdapterFactory lets Moshi fill the Kotlin data classes by reflection, without
        // generated adapters.
        val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
        Retrofit.Builder()
            .baseUrl(Constants.BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(QuizletServiceApi::class.java)
    }
}

/**
 * Every call made with this client gets 30-second connect, read and write timeouts.
 */
fun createOkHttpClient(): OkHttpClient {
    // COMPATIBLE_TLS also accepts older TLS versions; CLEARTEXT lets it reach the local stand-in
    // server (stubs/server) over plain HTTP.
    val connectionSpecList = listOf(ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT)
    return OkHttpClient.Builder()
        .connectionSpecs(connectionSpecList)
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .apply {
            val logging = HttpLoggingInterceptor()
            // BODY logs full request and response headers and bodies, so the returned URLs appear
            // in the log.
            logging.level = HttpLoggingInterceptor.Level.BODY
            // Keep the auth token out of the request log
            logging.redactHeader("X-Authorization")
            addInterceptor(logging)
        }
        .build()
}
