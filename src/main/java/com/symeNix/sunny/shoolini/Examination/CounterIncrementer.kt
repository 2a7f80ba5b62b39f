/*
 * Declares a single no-argument callback, updateCounter, for implementers to handle.
 */
package com.symeNix.sunny.shoolini.Examination

interface CounterIncrementer {
    fun updateCounter()
}
