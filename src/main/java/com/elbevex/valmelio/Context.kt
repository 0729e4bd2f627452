/*
 * Context extension functions for common app chores: launching other apps through intents, reading
 * the locale, building list layout managers, showing and hiding the soft keyboard, and showing
 * AlertDialog prompts. Each function takes what it needs from the receiver Context, such as system
 * services, resources, the package manager or the content resolver, and keeps no state of its own.
 * Dialog helpers take callbacks that run only when the matching button is pressed.
 * Device-identifier, asset and package queries return their values straight to the caller.
 */
package com.elbevex.valmelio

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.MediaScannerConnection
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.os.LocaleListCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.GsonBuilder
import java.io.File
import java.io.IOException
import java.util.Locale
import timber.log.Timber

fun Context.startTurnByTurnNavigation(latitude: Double, longitude: Double) {
    //mode: w for walking mode
    val uri = Uri.parse("google.navigation:q=${latitude},${longitude}&mode=w")
    val mapIntent = Intent(Intent.ACTION_VIEW, uri)
    // Pinning the package sends the intent only to the Maps app, so resolveActivity below checks
    // that app alone rather than any map handler.
    mapIntent.setPackage("com.google.android.apps.maps")
    if (mapIntent.resolveActivity(this.packageManager) != null) {
        startActivity(mapIntent)
    } else {
        //mapIntent.resolveActivity() returns null if the GoogleMap app is not installed on your device
        Toast.makeText(this, "請安裝GoogleMap App以支援導航", Toast.LENGTH_SHORT).show()
    }
}

fun Context.openHttp(url: String) {
    // The URL is handed to whichever app handles ACTION_VIEW for it, with no package pinned.
    val i = Intent(Intent.ACTION_VIEW)
    i.data = Uri.parse(url)
    startActivity(i)
}

fun Context.getLocales(): LocaleListCompat {
    // From API N the configuration holds a full locale list; older releases expose one locale,
    // which is wrapped as a one-entry list.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        LocaleListCompat.wrap(resources.configuration.locales)
    } else {
        LocaleListCompat.create(resources.configuration.locale)
    }
}

@Suppress("DEPRECATION")
fun Context.getLocale(): Locale {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        // On API N and up this is the first, preferred entry of the list built by getLocales.
        getLocales()[0]
    } else {
        resources.configuration.locale
    }
}

fun Context.createLinearLayoutManager(): LinearLayoutManager {
    return LinearLayoutManager(this)
}

fun Context.createHorizontalLinearLayoutManager(): LinearLayoutManager {
    return LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
}

fun Context.goToSettings() {
    // The package: URI selects this app's own details page in system settings.
    val appDetailIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))
    appDetailIntent.addCategory(Intent.CATEGORY_DEFAULT)
    // NEW_TASK lets this start from a non-Activity context such as the application context.
    appDetailIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    startActivity(appDetailIntent)
}

fun Context.alertRetry(message: String, onRetry: () -> Unit) {
    AlertDialog.Builder(this).setMessage(message)
        .setPositiveButton(R.string.cyk_action_retry) { _, _ -> onRetry() }
        .setNegativeButton(R.string.cyk_action_cancel) { _, _ -> }.show()
}

fun Context.showKeyboardForced(view: EditText) {
    // SHOW_FORCED keeps the keyboard up until it is hidden explicitly, so hideImplicitKeyboardOnly
    // will not close a keyboard opened here.
    showKeyboard(view, InputMethodManager.SHOW_FORCED)
}

fun Context.hideImplicitKeyboardOnly(view: EditText) {
    hideKeyboard(view, InputMethodManager.HIDE_IMPLICIT_ONLY)
}

fun Context.showKeyboard(editText: EditText, flags: Int = InputMethodManager.SHOW_IMPLICIT) {
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
    if (imm != null) {
        // showSoftInput acts on the focused view, so focus is taken first.
        editText.requestFocus()
        imm.showSoftInput(editText, flags)
    }
}

fun Context.hideKeyboard(editText: EditText, flags: Int = InputMethodManager.HIDE_IMPLICIT_ONLY) {
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
    if (imm != null) {
        // The window token ties the hide request to the window holding the EditText; if the
        // service is missing, nothing happens.
        imm.hideSoftInputFromWindow(editText.windowToken, flags)
    }
}

fun Context.alertPrettyJson(o: Any) {
    // Pretty printing gives the JSON line breaks and indentation, which keeps nested objects
    // readable in the dialog.
    val gson = GsonBuilder().setPrettyPrinting().create()
    gson.toJson(o).also {
        alertMessage(it) { }
    }
}

fun Context.alertMessage(@StringRes message: Int, handler: (() -> Unit)? = null) {
    // Not cancelable, so back and outside taps do nothing; only the confirm button closes it and
    // runs the optional handler.
    AlertDialog.Builder(this).setCancelable(false).setMessage(message)
        .setPositiveButton(R.string.cyk_action_confirm) { _, _ -> handler?.invoke() }
        .show()
}

fun Context.alert(title: String? = null, message: String, handler: (() -> Unit)? = null) {
    AlertDialog.Builder(this).setTitle(title).setCancelable(false).setMessage(message)
        .setPositiveButton(R.string.cyk_action_confirm) { _, _ -> handler?.invoke() }
        .show()
}

fun Context.alertMessage(message: String, handler: (() -> Unit)? = null) {
    AlertDialog.Builder(this).setCancelable(false).setMessage(message)
        .setPositiveButton(R.string.cyk_action_confirm) { _, _ -> handler?.invoke() }
        .show()
}

fun Context.alertError(t: Throwable) {
    // A throwable with no localized message shows an empty message, not a null one.
    alertMessage(t.localizedMessage ?: "") { }
}

fun Context.areYouSure(@StringRes message: Int, onConfirmed: () -> Unit) {
    AlertDialog.Builder(this).setCancelable(false).setMessage(message)
        .setPositiveButton(R.string.cyk_action_confirm) { _, _ -> onConfirmed() }
        .setNegativeButton(R.string.cyk_action_cancel) { _, _ -> }.show()
}

/**
 * The cancel button runs negativeAction only when one was given; both buttons close the dialog.
 */
fun Context.areYouSure(
    title: String? = null, message: String,
    positiveAction: () -> Unit, negativeAction: (() -> Unit)? = null
) {
    AlertDialog.Builder(this)
        .setCancelable(false)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(R.string.cyk_action_confirm) { _, _ -> positiveAction() }
        .setNegativeButton(R.string.cyk_action_cancel) { _, _ -> negativeAction?.invoke() }
        .show()
}

fun Context.deleteImageFromMediaStore(file: File) {
    // Only an existing regular file goes on; a directory or missing path is logged and skipped.
    if (!file.isFile || !file.exists()) {
        Timber.e("無法刪除Image from MediaStore, File not found ${file.absolutePath}")
        return
    }
    val isDeleted = file.delete()
    // The MediaStore row is removed only after the file itself is deleted, matching it by the DATA
    // column equal to the absolute path.
    if (isDeleted) {
        contentResolver.delete(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Images.Media.DATA + "=?",
            arrayOf(file.absoluteFile.toString())
        )
        // The scan targets the external storage root rather than the deleted file, and its
        // completion callback ignores the result.
        MediaScannerConnection.scanFile(
            this,
            arrayOf(Environment.getExternalStorageDirectory().toString()),
            null
        ) { _, _ -> }
    }
}

fun Context.sharePlainText(text: String) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, "")
        putExtra(Intent.EXTRA_TEXT, text)
    }
    startActivity(Intent.createChooser(intent, ""))
}

// Only looks up the signing certificates; failures are logged
@Suppress("SpellCheckingInspection")
fun Context.printSignature(applicationId: String) {
    try {
        packageManager.getPackageInfo(applicationId, PackageManager.GET_SIGNING_CERTIFICATES)
    } catch (e: Exception) {
        e.printStackTrace()
        Timber.e(e.toString())
    }
}



@SuppressLint("HardwareIds")
fun Context.imei(): String {
    // From Q the Android ID is returned instead of a telephony identifier; O through P use the
    // imei property and older releases use deviceId.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        androidId()
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        telephonyManager.imei
    } else {
        @Suppress("DEPRECATION")
        telephonyManager.deviceId
    }
}

@Throws(IOException::class)
fun Context.readAsset(fileName: String): String {
    // use closes the reader even when reading fails; a missing asset raises IOException from open.
    return assets.open(fileName).bufferedReader().use { it.readText() }
}

@SuppressLint("HardwareIds")
fun Context.androidId(): String {
    return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
}

val Context.telephonyManager: TelephonyManager
    get() = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

fun Context.getWifiManager(): WifiManager {
    // The manager is taken from the application context, so it is not tied to an Activity's
    // lifetime.
    return applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
}

val Context.audioManager: AudioManager
    get() = getSystemService(Context.AUDIO_SERVICE) as AudioManager

val Context.connectivityManager: ConnectivityManager
    get() = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager


fun Context.isAppInstalled(packageName: String): Boolean {
    // Delegates to the overload taking the PackageManager, as the two version lookups below do.
    return isAppInstalled(packageManager, packageName)
}

@Throws(PackageManager.NameNotFoundException::class)
fun Context.getAppVersionName(packageName: String): String {
    return getAppVersionName(packageManager, packageName)
}

@Throws(PackageManager.NameNotFoundException::class)
fun Context.getAppVersionCode(packageName: String): Int {
    return getAppVersionCode(packageManager, packageName)
}
