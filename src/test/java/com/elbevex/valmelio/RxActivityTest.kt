/*
 * Tests the Rx permission requests on CYCompatActivity and CYCompatFragment and PickImageHelper's
 * gallery and camera flows. answerDialog stands in for the system's permission screen: it grants
 * in the shadow application when asked, then sends the answer down the activity-result path used
 * for permission requests. For image picking, the helper starts an activity for result, the test
 * writes a real image where the helper will read it, calls onActivityResult, and awaitPicked waits
 * for the value posted back to the main thread. JUnit builds a new instance per test, so each test
 * gets a fresh activity.
 */
package com.elbevex.valmelio

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.fragment.app.FragmentActivity
import io.reactivex.Observable
import io.reactivex.observers.TestObserver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RxActivityTest {
    /**
     * Concrete hosts for the base classes under test.
     */
    class HostActivity : CYCompatActivity()
    class HostFragment : CYCompatFragment()

    private val controller = Robolectric.buildActivity(HostActivity::class.java).setup()
    private val activity = controller.get()
    private val app = shadowOf(RuntimeEnvironment.getApplication())

    private fun answerDialog(grant: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        /**
         * Granting first lets later permission checks see the permission held, not only the answer
         * array.
         */
        if (grant) app.grantPermissions(*request.requestedPermissions)
        /**
         * One result per requested permission, all alike, in the request's order.
         */
        val results = IntArray(request.requestedPermissions.size) {
            if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }
        // as the system's permission screen answers: an activity result for the permission request
        val answer = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results)
        /**
         * The "who" prefix routes the result to the activity's permission handling instead of
         * onActivityResult.
         */
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer)
    }

    /** The picker works on its own thread and answers on the main one. */
    private fun awaitPicked(result: TestObserver<ChosenImageResult>) {
        // Idling the main looper every 20 ms lets the posted answer run; the loop gives up after
        // ten seconds.
        val deadline = System.currentTimeMillis() + 10_000
        while (result.valueCount() == 0 && result.errorCount() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // A timeout is not reported apart: the loop just ends and these checks fail.
        result.assertNoErrors().assertValueCount(1)
    }

    @Test
    fun grantedPermissionsAnswerWithoutAsking() {
        app.grantPermissions(Manifest.permission.CAMERA)
        // CAMERA is already held, so true arrives at once and no request is made.
        activity.requestPermissions(Manifest.permission.CAMERA).test().assertValues(true).assertComplete()
        // ensure checks again for every upstream item, so two items give two answers.
        Observable.just(1, 2).compose(activity.ensure<Int>(Manifest.permission.CAMERA)).test().assertValues(true, true)
        assertEquals(null, shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun missingPermissionsAreAskedAndAnsweredFromTheGrant() {
        val granted = activity.requestPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO).test()
        // No value is emitted until the request is answered.
        granted.assertNoValues()
        // Both missing permissions go out in one request, in the order given.
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        answerDialog(grant = true)
        granted.assertValues(true).assertComplete()

        val denied = activity.requestPermissions(Manifest.permission.READ_CONTACTS).test()
        answerDialog(grant = false)
        // A denial gives false rather than an error.
        denied.assertValues(false)
    }

    @Test
    fun fragmentAsksThroughItsActivityAndNeedsOne() {
        val fragment = HostFragment()
        activity.supportFragmentManager.beginTransaction().add(fragment, "f").commitNow()
        // The fragment's request goes through its host activity, so answerDialog finds it on the
        // activity's shadow.
        val answer = fragment.requestPermissions(Manifest.permission.ACCESS_FINE_LOCATION).test()
        answerDialog(grant = true)
        answer.assertValues(true)
        Observable.just(Unit).compose(fragment.ensurePermissions<Unit>(Manifest.permission.ACCESS_FINE_LOCATION)).test().assertValues(true)

        val other = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // commitNow attaches the fragment at once, so a host that is not a CYCompatActivity makes
        // the transaction itself throw.
        val e = assertThrows<RuntimeException> { other.supportFragmentManager.beginTransaction().add(HostFragment(), "f").commitNow() }
        assertEquals("context is not CYCompatActivity", e.message)
    }

    @Test
    fun pickImageMenuGalleryChoiceReturnsTheImage() {
        // With the storage permission held, choosing from the menu goes straight to the picker
        // with no permission request.
        app.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val helper = PickImageHelper(activity)
        val anchor = View(activity).also { activity.setContentView(it) }
        val result = helper.openDefaultMenu(activity, anchor).test()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The default menu has exactly two items, camera first and gallery second.
        assertEquals(listOf("拍照", "從相簿選取"), (0 until popup.menu.size()).map { popup.menu.getItem(it).title.toString() })
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.cyk_pick_from_gallery))
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)

        val picture = File(activity.cacheDir, "photo.png")
        picture.outputStream().use { Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // onActivityResult returns true when it takes the result; the uri points at a real PNG, so
        // reading it succeeds.
        assertTrue(helper.onActivityResult(started.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture))))
        awaitPicked(result)
        assertEquals(PickImageHelper.SOURCE_GALLERY, result.values()[0].source)
        assertTrue(File(result.values()[0].chosenImage.originalPath).isFile)
    }

    @Test
    fun cameraChoiceReturnsThePhotoTheCameraWrote() {
        app.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val helper = PickImageHelper(activity)
        val result = helper.openDefaultMenu(activity, View(activity).also { activity.setContentView(it) }).test()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.cyk_take_picture))
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, started.intent.action)
        // The camera is told where to write through EXTRA_OUTPUT, so its result carries no data
        // and onActivityResult gets null.
        val output = started.intent.getParcelableExtra<Uri>(android.provider.MediaStore.EXTRA_OUTPUT)!!
        // the file behind the provider's uri (files-path "photos" -> files/pictures), as the camera app writes it
        File(activity.filesDir, "pictures/" + output.pathSegments.drop(1).joinToString("/")).outputStream().use { Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        assertTrue(helper.onActivityResult(started.requestCode, Activity.RESULT_OK, null))
        awaitPicked(result)
        assertEquals(PickImageHelper.SOURCE_CAMERA, result.values()[0].source)
    }

    @Test
    fun cancelledGalleryCompletesEmpty() {
        app.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val helper = PickImageHelper(activity)
        val result = helper.pickPhotoFromGallery().test()
        val started = shadowOf(activity).nextStartedActivityForResult
        // A cancelled pick makes onActivityResult return false and the stream complete with no
        // value.
        assertFalse(helper.onActivityResult(started.requestCode, Activity.RESULT_CANCELED, null))
        result.assertNoValues().assertComplete()
    }

    @Test
    fun dismissedPickImageMenuCompletesEmpty() {
        val anchor = View(activity).also { activity.setContentView(it) }
        val result = PickImageHelper(activity).openDefaultMenu(activity, anchor).test()
        // Dismissing the menu completes the stream empty, so this test needs no permission.
        ShadowPopupMenu.getLatestPopupMenu().dismiss()
        result.assertNoValues().assertComplete()
    }
}
