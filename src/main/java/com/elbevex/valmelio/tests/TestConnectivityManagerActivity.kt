/*
 * Test screen that subscribes to changes for the default network request and logs each event.
 * Events come from the requestNetwork extension on ConnectivityManager. CapabilitiesChanged events
 * also log their cellular and Wi-Fi flags. Any stream error is logged at error level.
 */
package com.elbevex.valmelio.tests

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle

import com.elbevex.valmelio.CYCompatActivity
import com.elbevex.valmelio.R
import com.elbevex.valmelio.ext.defaultNetworkRequest
import com.elbevex.valmelio.ext.requestNetwork
import com.elbevex.valmelio.ext.NetworkChange
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider

import timber.log.Timber

class TestConnectivityManagerActivity : CYCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test_connectivity_manager)

        val request = defaultNetworkRequest()
        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // The subscription starts in onCreate, so the lifecycle scope disposes it in onDestroy,
        // and no events reach the activity after it is destroyed.
        connectivityManager.requestNetwork(request)
                .`as`(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe({
                    Timber.d(it.toString())
                    // Other event kinds get only the generic log line above.
                    when (it) {
                        is NetworkChange.CapabilitiesChanged -> {
                            it.capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            Timber.d("cellular = ${it.hasCellular}")
                            Timber.d("wi-fi = ${it.hasWifi}")
                        }
                        else -> {}
                    }
                }, {
                    Timber.e(it)
                })
    }
}
