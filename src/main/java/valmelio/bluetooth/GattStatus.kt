/*
 * Maps raw integer GATT status codes to named constants with debug labels; from scans all entries
 * for a matching value and falls back to Unknown for any unlisted code.
 */
package valmelio.bluetooth

enum class GattStatus(val value: Int, val debugName: String, val debugDescription: String) {
    Unknown(-1, "GATT_UNKNOWN", ""),
    Success(0, "GATT_SUCCESS", ""),
    ConnectionTimeout(0x08, "GATT_CONN_TIMEOUT", "Connection Timeout"),
    ConnectionTerminateByLocalHost(0x16, "GATT_CONN_TERMINATE_LOCAL_HOST", "connection terminated by local host"),
    Busy(0x84, "GATT_BUSY", ""),
    Error(0x85, "GATT_ERROR", "");

    companion object {
        @JvmStatic
        fun from(value: Int): GattStatus {
            return values().find { it.value == value } ?: Unknown
        }
    }
}
