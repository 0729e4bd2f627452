/*
 * Suspending queries for whether a network exists and what type it is.
 */
package valmelio.domain.service

interface NetworkStatusService {

    suspend fun hasNetworkConnection(): Boolean

    suspend fun getType(): ConnectivityType
}
