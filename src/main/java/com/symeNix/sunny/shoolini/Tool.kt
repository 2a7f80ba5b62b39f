package com.symeNix.sunny.shoolini

import tourguide.tourguide.ToolTip

/**
 * The app's tour tooltip: a tourguide ToolTip whose setters chain.
 */
class Tool : ToolTip()
