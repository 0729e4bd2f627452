/*
 * Keeps a static hideStatusBar that forwards to the Activity extension; since it is deprecated at
 * ERROR level, any remaining call fails to compile.
 */
package com.elbevex.valmelio

import android.app.Activity

import com.elbevex.valmelio.ext.hideStatusBar

@Deprecated("")
class ActivityHelper {
    companion object {
        @Deprecated("改用Activity.hideStatusBar()", replaceWith = ReplaceWith("activity.hideStatusBar()", "com.elbevex.valmelio.ext.hideStatusBar"), level = DeprecationLevel.ERROR)
        fun hideStatusBar(activity: Activity) {
            activity.hideStatusBar()
        }
    }
}
