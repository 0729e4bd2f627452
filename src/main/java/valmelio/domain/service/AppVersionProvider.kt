package valmelio.domain.service

import java.time.LocalDateTime

/**
 * Build details of the running app, including its git commit.
 */
interface AppVersionProvider {

    fun getVersionCode(): Int
    fun getVersionName(): String

    /**
     * git commit ID
     */
    fun getCommit(): String

    /**
     * git commit 建立時間
     * 使用在地時間
     */
    fun getCommitTime(): LocalDateTime
}
