/*
 * Asks the platform PackageManager about another app; JvmName gives Java callers the class
 * PackageManagerKt.
 */
@file:JvmName("PackageManagerKt")

package com.elbevex.valmelio

import android.content.pm.PackageManager

fun isAppInstalled(pm: PackageManager, packageName: String): Boolean {
    return try {
        pm.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}

@Throws(PackageManager.NameNotFoundException::class)
fun getAppVersionName(pm: PackageManager, packageName: String): String {
    // A null versionName becomes empty, so callers always get a string.
    return pm.getPackageInfo(packageName, 0).versionName ?: ""
}

@Suppress("DEPRECATION")
@Throws(PackageManager.NameNotFoundException::class)
fun getAppVersionCode(pm: PackageManager, packageName: String): Int {
    return pm.getPackageInfo(packageName, 0).versionCode
}
