/*
 * Serves as the back button's enter translation by mapping the animation value straight onto the
 * view's alpha, so the button fades in.
 */
package com.symeNix.sunny.shoolini.MyGuardian.Activity

import android.view.View
import io.github.dreierf.materialintroscreen.animations.IViewTranslation

object GuardianSlidesTranslation : IViewTranslation {
    override fun translate(view: View, value: Float) {
        view.alpha = value
    }
}
