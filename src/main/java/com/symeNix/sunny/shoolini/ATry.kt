/*
 * Declares an activity with no behaviour beyond what AppCompatActivity supplies.
 */
package com.symeNix.sunny.shoolini

import androidx.appcompat.app.AppCompatActivity

class ATry : AppCompatActivity()
