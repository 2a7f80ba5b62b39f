/*
 * Holds an optional Male whose name hello returns, or null when either is unset.
 */
package com.symeNix.sunny.shoolini

class Test {

    data class Male(var name: String?)

    private  var go:String? = null
    private  var ma: Male? = null


    fun hello(): String? {

        return ma?.name
    }
}
