package com.symeNix.sunny.shoolini.MyGuardian.Utils

import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * Holds one results_layout row of SearchAdapter.
 */
class SearchResultHolder(val view: View) : RecyclerView.ViewHolder(view)
