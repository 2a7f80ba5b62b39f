// Stand-in for com.yalantis.taurus.PullToRefreshView: wraps one scrollable child; pulling it down from its top
// past a threshold shows a spinner and calls the OnRefreshListener; setRefreshing shows or hides the spinner.
package com.yalantis.taurus

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.ProgressBar

class PullToRefreshView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    fun interface OnRefreshListener {
        fun onRefresh()
    }

    private var listener: OnRefreshListener? = null
    private var spinner: ProgressBar? = null
    private var startY = 0f
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    private val threshold = 64 * resources.displayMetrics.density

    fun setOnRefreshListener(listener: OnRefreshListener) {
        this.listener = listener
    }

    fun setRefreshing(refreshing: Boolean) {
        // The spinner is a plain ProgressBar, added on the first setRefreshing call. The library
        // instead draws its own animated refresh picture above the content.
        val s = spinner ?: ProgressBar(context).also {
            spinner = it
            addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL))
        }
        s.visibility = if (refreshing) VISIBLE else GONE
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) startY = ev.y
        return ev.actionMasked == MotionEvent.ACTION_MOVE && ev.y - startY > slop && getChildAt(0)?.canScrollVertically(-1) == false
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        val content = getChildAt(0) ?: return false
        val pulled = (ev.y - startY).coerceAtLeast(0f) / 2
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> startY = ev.y
            MotionEvent.ACTION_MOVE -> content.translationY = pulled
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                content.animate().translationY(0f)
                if (ev.actionMasked == MotionEvent.ACTION_UP && pulled > threshold) {
                    setRefreshing(true)
                    listener?.onRefresh()
                }
            }
        }
        return true
    }
}
