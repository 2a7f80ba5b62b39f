// Stand-in for com.kaopiz.kprogresshud.KProgressHUD: a small dialog with a spinner and a label.
package com.kaopiz.kprogresshud

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.Window
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

class KProgressHUD private constructor(private val context: Context) {
    enum class Style { SPIN_INDETERMINATE }

    private var label: String? = null
    private var cancellable = true
    private var dimAmount = 0f
    private var dialog: Dialog? = null

    fun setStyle(style: Style) = this

    fun setLabel(label: String) = apply { this.label = label }

    fun setCancellable(cancellable: Boolean) = apply { this.cancellable = cancellable }

    /**
     * The scale is ignored here, so the spinner keeps its platform speed, while the library scales
     * its indeterminate animation by it.
     */
    fun setAnimationSpeed(scale: Int) = this

    fun setDimAmount(dimAmount: Float) = apply { this.dimAmount = dimAmount }

    /**
     * The label is read only when the dialog is first built, so setLabel after the first show
     * leaves the text unchanged here, while the library updates the label of a HUD already shown.
     */
    fun show() = apply {
        val d = dialog ?: Dialog(context).also { d ->
            d.requestWindowFeature(Window.FEATURE_NO_TITLE)
            d.setContentView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setPadding(48, 48, 48, 48)
                background = GradientDrawable().apply { cornerRadius = 24f; setColor(0xCC000000.toInt()) }
                addView(ProgressBar(context))
                addView(TextView(context).apply { text = label; setTextColor(Color.WHITE) })
            })
            d.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            d.window?.setDimAmount(dimAmount)
            d.setCancelable(cancellable)
            dialog = d
        }
        if (!d.isShowing) d.show()
    }

    fun dismiss() {
        dialog?.dismiss()
    }

    companion object {
        @JvmStatic
        fun create(context: Context) = KProgressHUD(context)
    }
}
