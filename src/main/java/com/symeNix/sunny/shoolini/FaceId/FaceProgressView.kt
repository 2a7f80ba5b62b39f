package com.symeNix.sunny.shoolini.FaceId

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * Horizontal bar (0 to 100) for the face video upload.
 */
class FaceProgressView(context: Context, attrs: AttributeSet?) :
        ProgressBar(context, attrs, android.R.attr.progressBarStyleHorizontal) {

    fun setAdProgress(progress: Int) {
        setProgress(progress)
    }
}
