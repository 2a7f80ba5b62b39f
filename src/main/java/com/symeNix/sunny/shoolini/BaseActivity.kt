package com.symeNix.sunny.shoolini

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * The root layout of the home screen: tells its Listener when the soft keyboard opens or closes,
 * judged from how much of the window the keyboard covers.
 */
class BaseActivity @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    interface Listener {
        fun onSoftKeyboardShown(isShowing: Boolean)
    }

    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = MeasureSpec.getSize(heightMeasureSpec)
        val visible = Rect()
        (context as? Activity)?.window?.decorView?.getWindowVisibleDisplayFrame(visible)
        val screenHeight = resources.displayMetrics.heightPixels
        val diff = screenHeight - visible.top - height
        listener?.onSoftKeyboardShown(visible.height() > 0 && diff > 128)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
