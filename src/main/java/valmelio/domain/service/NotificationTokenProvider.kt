/*
 * Suspends to supply this device's notification token, which may be null.
 */
package valmelio.domain.service

interface NotificationTokenProvider {
    /**
     * 取得當前裝置的token。
     */
    suspend fun provideToken(): String?
}
