/*
 * Tests device-facing wrappers against Robolectric shadows: default-network changes and voice-call
 * audio focus as Rx streams, the NFC reader's callbacks, the BLE permission flag helpers, the
 * sample test screens, and Activity helpers for links, package info and a retry dialog. Each
 * stream test subscribes with test(), drives the system callback the wrapper registered through
 * its shadow, checks the values in order, then disposes and checks the registration was undone.
 * One test overwrites SDK_INT by reflection and restores it in finally so later tests see the real
 * level.
 */
package com.elbevex.valmelio

import android.app.Application
import android.bluetooth.BluetoothGattDescriptor
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.nfc.NfcAdapter
import android.os.Build
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.elbevex.valmelio.ext.NetworkChange
import com.elbevex.valmelio.ext.requestDefaultNetwork
import com.elbevex.valmelio.ext.requestVoiceCallFocus
import com.elbevex.valmelio.model.AudioFocus
import com.elbevex.valmelio.tests.TestConnectivityManagerActivity
import com.elbevex.valmelio.tests.TestVoiceCallActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.util.ReflectionHelpers
import valmelio.bluetooth.GattStatus
import valmelio.bluetooth.addFlag
import valmelio.bluetooth.canRead
import valmelio.bluetooth.canWrite
import valmelio.bluetooth.canWriteSigned
import valmelio.bluetooth.dumpPermissions
import valmelio.bluetooth.hasFlag
import valmelio.bluetooth.removeFlag
import valmelio.domain.service.ConnectivityType
import valmelio.domain.service.NfcData
import valmelio.domain.service.NfcReader
import valmelio.mock.service.SimulateNoNetworkStatusService
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeviceTest {
    /**
     * The services come from Robolectric's application, so their shadows record whatever the code
     * under test registers.
     */
    private val app: Application = RuntimeEnvironment.getApplication()
    private val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    @Test
    fun networkChangesArriveAsTheyHappen() {
        // Subscribing registers exactly one default-network callback; single() on the next line
        // would fail if there were none or two.
        val changes = cm.requestDefaultNetwork().test()
        val callback = shadowOf(cm).networkCallbacks.single()
        val network = cm.activeNetwork!!
        callback.onAvailable(network)
        val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        callback.onCapabilitiesChanged(network, wifi)
        // Lost compares equal by value, so a fresh network built with the same id 9 matches the
        // one emitted.
        callback.onLost(ShadowNetwork.newInstance(9))
        callback.onUnavailable()
        val seen = changes.values()
        assertTrue(seen[0].isAvailable)
        val capabilities = seen[1] as NetworkChange.CapabilitiesChanged
        assertTrue(capabilities.hasWifi && !capabilities.hasCellular && capabilities.isCapabilitiesChanged)
        assertEquals(NetworkChange.Lost(ShadowNetwork.newInstance(9)), seen[2])
        assertEquals(NetworkChange.Unavailable, seen[3])
        // Disposing must unregister the callback, which leaves the shadow's list empty.
        changes.dispose()
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
        // The simulated service's methods suspend, hence runBlocking.
        runBlocking {
            assertFalse(SimulateNoNetworkStatusService().hasNetworkConnection())
            assertEquals(ConnectivityType.NOT_CONNECTED, SimulateNoNetworkStatusService().getType())
        }
    }

    @Test
    fun voiceCallFocusReportsFocusChanges() {
        val focus = am.requestVoiceCallFocus().test()
        val request = shadowOf(am).lastAudioFocusRequest
        // From Oreo on, focus is asked through an AudioFocusRequest for exclusive transient gain
        // with voice-communication usage.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE, request.durationHint)
        assertEquals(AudioAttributes.USAGE_VOICE_COMMUNICATION, request.audioFocusRequest.audioAttributes.usage)
        // Each raw focus code given to the listener becomes one AudioFocus value, in the order
        // received.
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        focus.assertValues(AudioFocus.LOSS_TRANSIENT, AudioFocus.GAIN)
        assertTrue(AudioFocus.LOSS_TRANSIENT.isLoss && !AudioFocus.GAIN.isLoss)
        assertEquals(AudioFocus.NONE, AudioFocus.from(5))
        focus.dispose()
        // Disposal abandons the very request object that asked for focus, checked by identity.
        assertSame(request.audioFocusRequest, shadowOf(am).lastAbandonedAudioFocusRequest)
    }

    @Test
    fun voiceCallFocusBeforeOreoIsAbandonedOnDispose() {
        val sdk = Build.VERSION.SDK_INT
        // N_MR1 is below Oreo, so the wrapper takes the older path that asks by stream type with a
        // bare listener.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.N_MR1)
        try {
            val focus = am.requestVoiceCallFocus().test()
            val request = shadowOf(am).lastAudioFocusRequest
            assertEquals(AudioManager.STREAM_VOICE_CALL, request.streamType)
            request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
            focus.assertValues(AudioFocus.LOSS)
            focus.dispose()
            // On that path focus is abandoned by listener, so the same listener instance is handed
            // back.
            assertSame(request.listener, shadowOf(am).lastAbandonedAudioFocusListener)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun nfcReaderPassesTagsToItsCallbacks() {
        // NfcAdapter.getDefaultAdapter checks for this feature, so it is declared before the
        // adapter is fetched.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val adapter = shadowOf(NfcAdapter.getDefaultAdapter(activity))
        val reader = NfcReader(activity)
        val tags = mutableListOf<NfcData>()
        val callback: (NfcData) -> Unit = { tags += it }
        reader.addCallback(callback)
        adapter.setEnabled(false)
        // With the adapter disabled, enable leaves reader mode off.
        reader.enable(activity)
        assertFalse(adapter.isInReaderMode)
        adapter.setEnabled(true)
        reader.enable(activity)
        val tag = ShadowNfcAdapter.createMockTag()
        adapter.dispatchTagDiscovered(tag)
        assertEquals(listOf(NfcData(tag)), tags)
        // With its only callback removed, a second tag reaches nobody and the list keeps one
        // entry.
        reader.removeCallback(callback)
        adapter.dispatchTagDiscovered(tag)
        assertEquals(1, tags.size)
        reader.disable(activity)
        assertFalse(adapter.isInReaderMode)
    }

    @Test
    fun bleDescriptorFlags() {
        // addFlag ORs the bits, giving a descriptor that can read and write signed but has no
        // plain write bit.
        val permissions = BluetoothGattDescriptor.PERMISSION_READ.addFlag(BluetoothGattDescriptor.PERMISSION_WRITE_SIGNED)
        val descriptor = BluetoothGattDescriptor(UUID.randomUUID(), permissions)
        assertTrue(descriptor.canRead() && descriptor.canWriteSigned() && !descriptor.canWrite())
        // hasFlag needs every bit of the mask: 0x11 holds 0x01 but not 0x02, so 0x03 fails, and
        // mask 0 passes.
        assertTrue(0x11.hasFlag(0x01) && !0x11.hasFlag(0x03) && 0x11.hasFlag(0))
        // removeFlag clears the mask's bits: 0b0110 without 0b0010 leaves 0b0100.
        assertEquals(0b0100, 0b0110.removeFlag(0b0010))
        descriptor.dumpPermissions("ble")
        // dumpPermissions writes a single log entry under the given tag, beginning with the read
        // flag.
        assertTrue(ShadowLog.getLogsForTag("ble").single().msg.startsWith("canRead = true\n"))
        assertEquals(GattStatus.Error, GattStatus.from(0x85))
        assertEquals(GattStatus.Unknown, GattStatus.from(7))
    }

    @Test
    fun testScreensOpenAndListen() {
        // Setting up the screen registers one network callback; feeding it empty capabilities
        // checks the screen copes with the change.
        Robolectric.buildActivity(TestConnectivityManagerActivity::class.java).setup()
        val callback = shadowOf(cm).networkCallbacks.single()
        callback.onCapabilitiesChanged(cm.activeNetwork!!, ShadowNetworkCapabilities.newInstance())
        Robolectric.buildActivity(TestVoiceCallActivity::class.java).setup()
        assertNotNull(shadowOf(am).lastAudioFocusRequest.audioFocusRequest)
    }

    @Test
    fun openHttpPackageInfoAndDialogs() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.openHttp("https://www.example.com/quizlet")
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://www.example.com/quizlet", opened.dataString)
        assertTrue(activity.isAppInstalled(activity.packageName))
        assertFalse(activity.isAppInstalled("no.such.app"))
        assertEquals("1.0", activity.getAppVersionName(activity.packageName))
        assertEquals(1, activity.getAppVersionCode(activity.packageName))
        // An unknown package makes the version lookup throw rather than return null.
        assertThrows<PackageManager.NameNotFoundException> { activity.getAppVersionName("no.such.app") }

        var retried = false
        activity.alertRetry("下載失敗") { retried = true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("重試", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text)
        // AlertDialog buttons hand the click to a handler on the main looper, so the retry
        // callback runs only after idle().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(retried)
    }
}
