package com.symeNix.sunny.shoolini

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Lets the main looper run (its clock moved on by [step] each turn) while other threads work, until [cond] holds;
 * fails once [timeoutMs] of real time have passed.
 */
fun idleUntil(what: String, timeoutMs: Long, step: Duration = Duration.ZERO, cond: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
        shadowOf(Looper.getMainLooper()).idleFor(step); Thread.sleep(20)
    }
}
