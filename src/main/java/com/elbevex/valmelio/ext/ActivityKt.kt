/*
 * Hides the status and navigation bars of an activity by overwriting its decor view's system UI
 * flags. It adds the immersive-sticky flags only on KitKat and later.
 */
package com.elbevex.valmelio.ext

import android.app.Activity
import android.os.Build
import android.view.View

fun Activity.hideStatusBar() {
    window?.apply {
        decorView?.run {
            // The assignment replaces every flag the view held before. If the window or decor view
            // is null, nothing changes. Releases before KitKat get only the layout, fullscreen and
            // hide-navigation flags.
            systemUiVisibility = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_IMMERSIVE
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            } else {
                (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN)
            }
        }
    }
}
