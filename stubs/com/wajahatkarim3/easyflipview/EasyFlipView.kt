// Stand-in for com.wajahatkarim3.easyflipview.EasyFlipView: a FrameLayout whose first child is the back side and
// second child the front side (as in the library); it shows the front, and flipTheView shows the other side.
package com.wajahatkarim3.easyflipview

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class EasyFlipView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private var frontShown = true

    override fun onFinishInflate() {
        super.onFinishInflate()
        showSide()
    }

    fun flipTheView(withAnimation: Boolean) {
        if (!withAnimation) {
            frontShown = !frontShown
            showSide()
            return
        }
        animate().rotationY(90f).setDuration(200).withEndAction {
            frontShown = !frontShown
            showSide()
            rotationY = -90f
            animate().rotationY(0f).setDuration(200)
        }
    }

    private fun showSide() {
        getChildAt(0)?.visibility = if (frontShown) GONE else VISIBLE
        getChildAt(1)?.visibility = if (frontShown) VISIBLE else GONE
    }
}
