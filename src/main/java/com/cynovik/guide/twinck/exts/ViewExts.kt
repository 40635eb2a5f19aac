/*
 * Small view and theme helpers: dp-to-pixel conversion, theme color lookup, a hint that hides
 * while the field is focused, and layout-size shortcuts.
 */
package com.cynovik.guide.twinck.exts

import android.content.res.Resources
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.core.content.res.ResourcesCompat
import kotlin.math.roundToInt

fun View.dpToPx(dp: Int): Int {
    // Rounds to the nearest pixel. For example, 10 dp at density 2.625 gives 26.25, which becomes
    // 26.
    return (dp * resources.displayMetrics.density).roundToInt()
}

fun Resources.Theme.getColor(attr: Int): Int {
    val typedValue = TypedValue()
    this.resolveAttribute(attr, typedValue, true)
    // A color state list resolves to its file, not to a color: its default color is used.
    if (typedValue.type == TypedValue.TYPE_STRING) {
        return ResourcesCompat.getColorStateList(resources, typedValue.resourceId, this)!!.defaultColor
    }
    return typedValue.data
}

fun EditText.hideHintOnFocus() {
    val originalHint = hint
    setOnFocusChangeListener { _, hasFocus ->
        post {
            hint = if (hasFocus) "" else originalHint
        }
    }
}

val View.matchParent: Int
    get() = LinearLayout.LayoutParams.MATCH_PARENT
val View.wrapContent: Int
    get() = LinearLayout.LayoutParams.WRAP_CONTENT
