/*
 * Exposes ConnectivityManager network callbacks as an Observable of NetworkChange events, with
 * small helpers that test a capability set for a transport. requestDefaultNetwork builds a request
 * for internet-capable Wi-Fi or cellular networks and passes it to requestNetwork. requestNetwork
 * registers one callback per subscriber and unregisters it on dispose.
 */
package com.elbevex.valmelio.ext

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import io.reactivex.Observable

/**
 * Both helpers read only the transport flags, so a network with both Wi-Fi and cellular answers
 * true to each.
 */
fun NetworkCapabilities.hasCellular(): Boolean {
    return hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
}

fun NetworkCapabilities.hasWifi(): Boolean {
    return hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
}

/**
 * A network with either of the two transports satisfies the request, but only if it also has the
 * internet capability.
 */
fun defaultNetworkRequest(): NetworkRequest {
    return NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)

            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
}

/**
 * Shorthand for requestNetwork with the default request. Each subscription registers its own
 * callback.
 */
fun ConnectivityManager.requestDefaultNetwork(): Observable<NetworkChange> {
    return requestNetwork(defaultNetworkRequest())
}

/**
 * Each subscription registers a new callback with the given request, unregistered when the
 * subscription is disposed. Every callback event is forwarded unchanged as one NetworkChange, and
 * nothing in this stream ever emits an error or completes.
 */
fun ConnectivityManager.requestNetwork(request: NetworkRequest): Observable<NetworkChange> {
    return Observable.create { emitter ->
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                // This callback is given only the network, so its capabilities are looked up from
                // the manager when the event arrives.
                val networkCapabilities = this@requestNetwork.getNetworkCapabilities(network)
                emitter.onNext(NetworkChange.Available(network, networkCapabilities))
            }

            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                super.onCapabilitiesChanged(network, networkCapabilities)
                emitter.onNext(NetworkChange.CapabilitiesChanged(network, networkCapabilities))
            }

            override fun onLosing(network: Network, maxMsToLive: Int) {
                super.onLosing(network, maxMsToLive)
                // maxMsToLive is passed on as the platform supplied it.
                emitter.onNext(NetworkChange.Losing(network, maxMsToLive))
            }

            override fun onLost(network: Network) {
                super.onLost(network)
                emitter.onNext(NetworkChange.Lost(network))
            }

            override fun onUnavailable() {
                super.onUnavailable()
                // This event names no network, so the single Unavailable object is emitted each
                // time.
                emitter.onNext(NetworkChange.Unavailable)
            }

            override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
                super.onLinkPropertiesChanged(network, linkProperties)
                emitter.onNext(NetworkChange.LinkPropertiesChanged(network, linkProperties))
            }
        }
        // Registration happens inside create, so nothing is requested until someone subscribes.
        this@requestNetwork.requestNetwork(request, callback)
        emitter.setCancellable { this@requestNetwork.unregisterNetworkCallback(callback) }
    }
}
