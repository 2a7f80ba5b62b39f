package com.symeNix.sunny.shoolini.Utils

import android.util.Size

/**
 * Orders sizes by their pixel count (width * height).
 */
class CompareSizesByArea : Comparator<Size> {
    override fun compare(lhs: Size, rhs: Size): Int =
        java.lang.Long.signum(lhs.width.toLong() * lhs.height - rhs.width.toLong() * rhs.height)
}
