/*
 * Reads and writes one boolean flag in the private "default" preferences file, which reads as
 * false until it has been set.
 */
package com.symeNix.sunny.shoolini

import android.content.Context
import android.content.SharedPreferences

class KotlinSession(var context: Context) {
   private val ISGRANTED = "isGranted"
    private val sharedPreferences :SharedPreferences = context.getSharedPreferences("default",Context.MODE_PRIVATE)
    private val editor = sharedPreferences.edit()


    var ISGranted: Boolean
        get()  = sharedPreferences.getBoolean(ISGRANTED,false)
        set(value) {
            editor.putBoolean(ISGRANTED,value)
            // commit writes synchronously, so the next read sees the new value.
            editor.commit()
        }
}
