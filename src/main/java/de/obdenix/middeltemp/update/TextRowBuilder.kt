/*
 * Configures a single TextView and its layout parameters through the setters. build then attaches
 * the parameters and returns that same view, and a second build returns the same instance again,
 * so each row needs its own builder.
 */
package de.obdenix.middeltemp.update

import android.content.Context
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Builds one TextView row for a vertical LinearLayout; sizes in sp, margins in dp.
 */
class TextRowBuilder(private val context: Context) {
    private val view = TextView(context)
    private val params = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

    fun setText(text: String, sizeSp: Float, alignment: Int) {
        view.text = text
        view.textSize = sizeSp
        view.textAlignment = alignment
    }

    fun setTextColor(color: Int) = view.setTextColor(color)

    fun setMarginTop(dp: Float) {
        params.topMargin = px(dp)
    }

    fun setMargins(topDp: Float, bottomDp: Float) {
        params.topMargin = px(topDp)
        params.bottomMargin = px(bottomDp)
    }

    fun build(): TextView {
        view.layoutParams = params
        return view
    }

    /**
     * applyDimension multiplies dp by the display density and toInt truncates, so 8 dp at density
     * 1.5 gives 12 px.
     */
    private fun px(dp: Float) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).toInt()
}
