/*
 * Classifies the current connectivity as none, Wi-Fi or mobile data.
 */
package valmelio.domain.service

enum class ConnectivityType {
    NOT_CONNECTED,
    WIFI,
    MOBILE,
}
