package com.symeNix.sunny.shoolini.MyGuardian.Utils

import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * Holds one results_layout row of SearchAdapter.
 */
class JustAdapter(val view: View) : RecyclerView.ViewHolder(view)
