/*
 * Runs ApiManager's real network calls against the test server under Robolectric, and the
 * companion waits for that server before any test. Each test starts signed out. call runs one
 * request on a fresh thread and returns what its callback passed, which turns callback-style APIs
 * into plain values. signIn, verify and download wrap the calls that tests repeat, and run makes
 * every e-mail address unique so accounts from other tests or runs do not clash.
 */
package com.britedor.learningmaterial

import android.app.Application
import com.britedor.learningmaterial.data.service.QuizletService
import com.britedor.learningmaterial.model.BannerModel
import com.britedor.learningmaterial.model.BookModel
import com.britedor.learningmaterial.model.TaskModel
import com.britedor.learningmaterial.model.UserModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.URL
import kotlin.concurrent.thread

/**
 * ApiManager (and the Retrofit Quizlet service) against the stand-in server that mvn test starts.
 * Calls run on a thread without a Looper, where ApiManager uses its SyncHttpClient and the callback
 * has run when the call returns.
 */
@RunWith(RobolectricTestRunner::class)
class ApiManagerTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs get() = Singleton.getInstance(app)
    /**
     * JUnit builds a new instance for each test, so each test gets its own value and its own
     * addresses.
     */
    private val run = System.nanoTime()

    @Before
    fun signedOut() {
        // With both stored values cleared, only a test that calls signIn acts as a signed-in user.
        prefs.putStringSharedPreference("AccessToken", "")
        prefs.putStringSharedPreference("UserKey", "")
    }

    private fun <T> call(request: ((T) -> Unit) -> Unit): T {
        var result: T? = null
        // join waits at most 30 seconds; if the callback has not set result by then, the test
        // fails instead of hanging. A callback that passes null also counts as not called.
        thread { request { result = it } }.join(30_000)
        return result ?: throw AssertionError("the callback was not called")
    }

    /** postUserAuthorization as AfterLoginActivity uses it; keeps the token and key as it does. */
    private fun signIn(email: String): String {
        val user = UserModel().apply {
            setEmail(email)
            setName("Amy")
            setMemberType(Constants.MemberType.HS)
        }
        // The success flag, token, key and uuid are packed into one list so they return through
        // call together, then they are destructured in that order.
        val (ok, token, key, uuid) = call<List<Any?>> { done ->
            ApiManager.postUserAuthorization(app, user) { s, _, t, k, u -> done(listOf(s, t, k, u)) }
        }
        assertEquals(true, ok)
        prefs.putStringSharedPreference("AccessToken", token as String)
        prefs.putStringSharedPreference("UserKey", key as String)
        return uuid as String
    }

    private fun verify(bookId: String?, user: String, serial: String) = call<Pair<Boolean, String>> { done ->
        ApiManager.postVerifySerialNumber(app, bookId, user, serial, "") { s, m -> done(s to m) }
    }

    private fun download(bookId: String?, user: String, serial: String) = call<Triple<Boolean, String?, BookModel?>> { done ->
        ApiManager.postDownloadBook(app, bookId, user, serial, "") { s, m, b -> done(Triple(s, m, b)) }
    }

    @Test
    fun memberSignUpLoginInfoAndUpdate() {
        val email = "amy$run@mail.test"
        // Registering, registering again with the same address, logging in with a wrong and then
        // the right password, and updating and reading back the member together check one account
        // end to end.
        val (registered, _, token) = call<Triple<Boolean, String?, String?>> { done ->
            ApiManager.postMemberRegister(app, email, "abc123", "Amy") { s, m, t -> done(Triple(s, m, t)) }
        }
        assertTrue(registered && !token.isNullOrEmpty())
        val again = call<Pair<Boolean, String?>> { done ->
            ApiManager.postMemberRegister(app, email, "abc123", "Amy") { s, m, _ -> done(s to m) }
        }
        // The repeat registration fails with the server's exact message.
        assertEquals(false to "註冊失敗，該筆會員資料已註冊", again)
        val wrong = call<Pair<Boolean, String?>> { done ->
            ApiManager.postMemberLogin(app, email, "nope99") { s, m, _ -> done(s to m) }
        }
        assertEquals(false to "登入失敗，帳號密碼錯誤", wrong)
        // The token from a successful login is what the update and info calls use to find the
        // account.
        val login = call<String?> { done -> ApiManager.postMemberLogin(app, email, "abc123") { _, _, t -> done(t) } }

        val updated = call<Boolean> { done ->
            ApiManager.postUpdateMemberInfo(app, login, email, "Amy Lin", "3") { s, _ -> done(s) }
        }
        assertTrue(updated)
        val member = call<List<String?>> { done ->
            ApiManager.postMemberInfo(app, login) { _, _, m -> done(listOf(m?.email, m?.name, m?.type)) }
        }
        assertEquals(listOf(email, "Amy Lin", "3"), member)
        val unknown = call<String?> { done -> ApiManager.postMemberInfo(app, "no-such-token") { _, m, _ -> done(m) } }
        assertEquals("登入失敗，帳號空白", unknown)
        val fb = call<Boolean> { done -> ApiManager.postMemberFBLogin(app, "Ben", "ben$run@mail.test") { s, _, _ -> done(s) } }
        assertTrue(fb)
    }

    @Test
    fun signInGivesTokensThatSignLaterCalls() {
        val uuid = signIn("user$run@mail.test")
        assertEquals(uuid, call<String?> { done -> ApiManager.postGetUserUUID(app) { _, u -> done(u) } })
        val books = call<List<BookModel>?> { done -> ApiManager.getBooksAllowDownload(app) { _, _, b -> done(b) } }!!
        // Each pair is a book id and its userType; book 201 comes with userType 0 and no serial.
        assertEquals(listOf(101 to 1, 102 to 2, 201 to 0), books.map { it.bookID to it.userType })
        assertEquals(listOf(true, true, false), books.map { it.serialAvailbale })

        // A forged token, with the key left in place, makes signed calls fail with Permissions
        // Denied, including downloading the free book 201.
        prefs.putStringSharedPreference("AccessToken", "forged")
        val denied = call<Pair<Boolean, String?>> { done -> ApiManager.getBanner(app) { s, m, _ -> done(s to m) } }
        assertEquals(false to "Permissions Denied", denied)
        assertEquals("Permissions Denied", download("201", "", "").second)
    }

    @Test
    fun aSignInTheServerRefusesIsReportedAsFailed() {
        val nobody = UserModel().apply { setName("Amy"); setMemberType(Constants.MemberType.HS) }   // no e-mail, Google or Facebook id
        // A refused sign-in must still reach the callback, with false, instead of never calling
        // it.
        assertEquals(false, call<Boolean> { done -> ApiManager.postUserAuthorization(app, nobody) { s, _, _, _, _ -> done(s) } })
    }

    @Test
    fun serialsOpenBooksForTheUserWhoUsedThem() {
        signIn("first$run@mail.test")
        // Verification rejects an empty serial, then an unknown one, each with its own message,
        // and then accepts a valid one.
        assertEquals(false to "該教材需要序號，序號不可空白", verify("101", "", ""))
        assertEquals(false to "序號錯誤，請重新輸入", verify("101", "", "HS101-9999-ZZZZ"))
        assertEquals(true to "Process Finished", verify("101", "", "HS101-0004-DDDD"))
        val (ok, _, book) = download("101", "", "HS101-0004-DDDD")
        assertTrue(ok)
        assertEquals(listOf(1, 2), book!!.units.map { it.unitIndex })
        assertTrue(download("101", "", "book@101").first)   // the upgrade of an owned book

        signIn("second$run@mail.test")
        // For a second user, the same serial is already used and book 101 is not owned, while a
        // serial for another book opens it without a book id.
        assertEquals(false to "此序號已被使用", verify("101", "", "HS101-0004-DDDD"))
        assertEquals("您尚未擁有此教材", download("101", "", "book@101").second)
        assertEquals(102, download(null, "", "VS102-0003-GGGG").third!!.bookID)   // serial alone
    }

    @Test
    fun freeBookGoesIntoTheDatabaseAndEveryMediaFileItNamesDownloads() {
        // The free book downloads without signing in, for a guest address and no serial.
        val book = download("201", "guest$run@mail.test", "").third!!
        DBHelper.getInstance(app).addBook(book)
        val readings = DBHelper.getInstance(app).getReading(DBHelper.getInstance(app).getUnit(201)[0].databaseID)
        // The first unit of book 201 has readings both with and without the [c] prefix, and
        // addBook stores both kinds.
        assertTrue(readings.any { it.englishSentence.startsWith("[c]") } && readings.any { !it.englishSentence.startsWith("[c]") })
        assertEquals(2, DBHelper.getInstance(app).getVocab(DBHelper.getInstance(app).getUnit(201)[0].databaseID)[1].englishSentence.size)

        // Queuing the book gives one task per media file it names; this book names 21.
        val tasks = Singleton.getInstance(app).putDownloadTaskToQueue(book, "BOOK_DOWNLOAD_FINISH")
        val service = Robolectric.setupService(BackgroundDownloadService::class.java)
        assertEquals(21, tasks.size)
        // call runs each task to the end on this thread, so the file checks that follow see
        // finished downloads.
        assertTrue(tasks.all { service.DownloadTask(it).call().downloadSuccessful })
        assertTrue(tasks.all { File(app.filesDir, "201/${it.fileName}").length() > 0 })
    }

    @Test
    fun aMediaFileThatFailsToDownloadIsFetchedAgainNextTime() {
        val task = TaskModel("gone$run.wav", Constants.BASE_URL + "media/gone$run.wav", 201)
        val service = Robolectric.setupService(BackgroundDownloadService::class.java)
        // Two failures in a row leave no file behind, so each new attempt fetches the file again
        // instead of finding a partial one.
        assertFalse(service.DownloadTask(task).call().downloadSuccessful)
        assertFalse(service.DownloadTask(task).call().downloadSuccessful)
        assertFalse(File(app.filesDir, "201/gone$run.wav").exists())
    }

    @Test
    fun dictionaryComesInPagesUntilTheLastOne() {
        val info = call<List<String?>> { done ->
            ApiManager.getDictionaryInfo(app) { _, _, v, t, s, e -> done(listOf(v, t, s, e)) }
        }
        assertEquals(listOf("2024.1", "32", "0", "20"), info)
        // Each page call takes a start and an end and returns its words with the next range. 0 to
        // 20 gives 20 words and the next range 20 to 32, and 20 to 32 gives the last 12 words with
        // empty bounds, which mark the end.
        val first = call<Triple<Int, String?, String?>> { done ->
            ApiManager.getDictionaryData(app, "0", "20") { _, _, words, s, e -> done(Triple(words!!.size, s, e)) }
        }
        assertEquals(Triple(20, "20", "32"), first)
        val last = call<Triple<Int, String?, String?>> { done ->
            ApiManager.getDictionaryData(app, "20", "32") { _, _, words, s, e -> done(Triple(words!!.size, s, e)) }
        }
        assertEquals(Triple(12, "", ""), last)
    }

    @Test
    fun bannersAndTheirClicks() {
        val banners = call<List<BannerModel>?> { done ->
            ApiManager.getBanner(app) { _, _, b -> done(b) }
        }!!
        assertEquals(2, banners.size)
        assertTrue(banners[0].imgURL.startsWith(Constants.BASE_URL))
        // postBannerClicked takes no callback, so the thread is joined before the count is read.
        thread { ApiManager.postBannerClicked(app, banners[1].bannerUUID) }.join()
        // the server counts the click in its banner list
        assertTrue(URL(Constants.URL_GET_BANNER).readText().contains("\"Click_URL\":\"\",\"Click_Count\":1"))
    }

    @Test
    fun quizletAndVideoLinksThroughTheKoinModules() {
        // the app's own Koin, started by its Application with the modules of di/
        val service = GlobalContext.get().get<QuizletService>()
        // runBlocking waits for the coroutine call on the test thread, and the result splits into
        // link lists.
        val (quizlets, videos) = runBlocking { service.getQuizlets(102) }
        assertEquals(3, quizlets.size)
        assertTrue(quizlets[0].startsWith(Constants.BASE_URL) && quizlets[1].isEmpty())
        assertFalse(videos.any { it.isEmpty() })
    }

    companion object {
        /**
         * Runs once before any test, so no request goes out before the server answers.
         */
        @BeforeClass
        @JvmStatic
        fun serverUp() = ServerReady.await()
    }
}
