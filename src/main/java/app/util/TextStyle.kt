package app.util

import android.util.TypedValue
import android.widget.TextView
import androidx.core.widget.TextViewCompat

/**
 * Sets a label's text size and its line height, both in sp, so that the line box follows the
 * user's font scale like the text does. For example, (17, 23) gives 17 sp text on 23 sp lines.
 */
fun styleText(view: TextView, sp: Int, lineHeight: Int) {
    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp.toFloat())
    val lineHeightPx = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP,
        lineHeight.toFloat(),
        view.resources.displayMetrics,
    )
    TextViewCompat.setLineHeight(view, Math.round(lineHeightPx).coerceAtLeast(1))
}
