/*
 * Plain weather record with every reading kept as a string; only android_url may be null.
 */
package com.symeNix.sunny.shoolini.DataObject

data class Weather(var weather:String, var temp:String, var temp_min:String, var temp_max:String,var name:String,var date:String,var desc:String,var android_url:String?,var query:String)
