/*
 * Extension that underlines the whole text of a TextView.
 */
@file:JvmName("TextViewKt")

package valmelio.widget

import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.widget.TextView

/**
 * 设置带下划线的文本
 */
fun TextView.setUnderLineText(content: String) {
    val string = SpannableString(content)
    // The span covers every character, from 0 to content.length.
    string.setSpan(UnderlineSpan(), 0, content.length, 0)
    this.text = string
}
