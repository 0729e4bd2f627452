/*
 * Network status stub that always reports no connection and a NOT_CONNECTED type, whatever the
 * device's real state.
 */
package valmelio.mock.service

import valmelio.domain.service.ConnectivityType
import valmelio.domain.service.NetworkStatusService

class SimulateNoNetworkStatusService : NetworkStatusService {
    override suspend fun hasNetworkConnection(): Boolean {
        return false
    }

    override suspend fun getType(): ConnectivityType {
        return ConnectivityType.NOT_CONNECTED
    }
}
