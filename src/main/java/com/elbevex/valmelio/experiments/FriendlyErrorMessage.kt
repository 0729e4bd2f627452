/*
 * Maps exceptions to user-facing messages by simple class name, so a class with a matching name in
 * any package hits. register adds or replaces entries. toFriendly puts the mapped text before the
 * exception's own message. Unmapped exceptions fall back to that message or toString.
 */
package com.elbevex.valmelio.experiments

import java.net.SocketException

object FriendlyErrorMessage {
    // Keyed by the exception's simple class name
    private val messageMap = mutableMapOf<String, String>(
        "HttpException" to "後台服務異常，請稍後再試",
        "UnknownHostException" to "網路連線異常，請檢查裝置網路設定後再試",
        SocketException::class.java.simpleName to "網路連線異常，請檢查裝置網路設定後再試",
        "TimeoutException" to "操作逾時",
        "FileNotFoundException" to "檔案已遺失"
    )

    fun <T : Throwable> register(clazz: Class<T>, message: String) {
        messageMap[clazz.simpleName] = message
    }

    /**
     * This matches only the exact runtime class name, so a subclass of a registered class is not
     * found.
     */
    fun <T : Throwable> isSupport(t: T) = t::class.java.simpleName in messageMap

    fun toFriendly(t: Throwable): String =
        if (t::class.java.simpleName in messageMap) {
            // A null or empty message adds no second line.
            val extra: String = t.localizedMessage ?: ""
            messageMap[t::class.java.simpleName]!! +
                    if (extra.isNotEmpty()) {
                        "\n" + extra
                    } else {
                        ""
                    }
        } else {
            t.localizedMessage ?: t.toString()
        }
}
