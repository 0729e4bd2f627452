/*
 * Gives all three SeekBar change callbacks empty bodies, so an open subclass can override just the
 * events it handles.
 */
package com.elbevex.valmelio

import android.widget.SeekBar
import android.widget.SeekBar.OnSeekBarChangeListener

open class SimpleSeekBarChangeListener : OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}
    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
