/*
 * Intro slide that inflates a fixed layout and sets its background and button colours.
 */
package com.symeNix.sunny.shoolini.Utils

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.symeNix.sunny.shoolini.R

import io.github.dreierf.materialintroscreen.SlideFragment

class MyFirst: SlideFragment() {
    override fun backgroundColor(): Int = R.color.android_back
    override fun buttonsColor(): Int = R.color.semiwhite
    /**
     * Returning true lets the user move past this slide without any condition.
     */
    override fun canMoveFurther(): Boolean = true



    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.my_first_layout,container,false)
    }

}
