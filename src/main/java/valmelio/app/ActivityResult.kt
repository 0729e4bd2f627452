/*
 * Holds the result code and the optional data Intent that a started activity returned.
 */
package valmelio.app

import android.content.Intent

data class ActivityResult(val resultCode: Int, val data: Intent?)
