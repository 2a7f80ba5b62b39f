// Stand-in for io.github.dreierf.materialintroscreen.animations (IViewTranslation, ViewTranslationWrapper).
package io.github.dreierf.materialintroscreen.animations

import android.view.View

fun interface IViewTranslation {
    fun translate(view: View, value: Float)
}

class ViewTranslationWrapper(private val view: View) {
    private var enterTranslation: IViewTranslation? = null

    fun setEnterTranslation(translation: IViewTranslation) = apply { enterTranslation = translation }

    /** 0 while the view is out (first slide), 1 once it has entered. */
    internal fun enterTranslate(value: Float) {
        enterTranslation?.translate(view, value)
    }
}
