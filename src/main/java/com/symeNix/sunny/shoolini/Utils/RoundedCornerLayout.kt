/*
 * Clips whatever the children draw to a rounded rectangle the size of the view. The path is
 * rebuilt on each size change and applied only around the children's drawing.
 */
package com.symeNix.sunny.shoolini.Utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * A FrameLayout whose children are clipped to rounded corners.
 */
class RoundedCornerLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    /**
     * The corner radius is 12 dp in pixels, which is 36 at density 3.
     */
    private val radius = 12 * resources.displayMetrics.density
    private val path = Path()

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Resetting first keeps the outline from the old size out of the new path.
        path.reset()
        path.addRoundRect(RectF(0f, 0f, w.toFloat(), h.toFloat()), radius, radius, Path.Direction.CW)
    }

    override fun dispatchDraw(canvas: Canvas) {
        val count = canvas.save()
        canvas.clipPath(path)
        super.dispatchDraw(canvas)
        // Restoring removes the clip, so drawing after the children is not cut by it.
        canvas.restoreToCount(count)
    }
}
