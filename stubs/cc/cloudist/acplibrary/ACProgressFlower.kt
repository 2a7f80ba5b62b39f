// Stand-in for cc.cloudist.acplibrary.ACProgressFlower (and ACProgressConstant): a small dialog with a spinner in
// the theme color and a text.
package cc.cloudist.acplibrary

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.Window
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

object ACProgressConstant {
    const val DIRECT_CLOCKWISE = 100
}

class ACProgressFlower private constructor(context: Context, private val text: String?, private val themeColor: Int) : Dialog(context) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(48, 48, 48, 48)
            background = GradientDrawable().apply { cornerRadius = 24f; setColor(0xCC000000.toInt()) }
            addView(ProgressBar(context).apply { indeterminateTintList = ColorStateList.valueOf(themeColor) })
            addView(TextView(context).apply { text = this@ACProgressFlower.text; setTextColor(Color.WHITE) })
        })
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    class Builder(private val context: Context) {
        private var text: String? = null
        private var themeColor = Color.WHITE

        /**
         * In this stub the direction and fade colour are ignored and a plain ProgressBar is shown,
         * whereas the library uses them to draw its turning flower.
         */
        fun direction(direction: Int) = this

        fun themeColor(color: Int) = apply { themeColor = color }

        fun text(text: String) = apply { this.text = text }

        fun fadeColor(color: Int) = this

        fun build() = ACProgressFlower(context, text, themeColor)
    }
}
