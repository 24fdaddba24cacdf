/*
 * Hands one value from any thread to a waiting thread. submit stores the value and opens a
 * one-shot latch. await returns that value, or null on timeout or interrupt.
 */
package com.zalvovan.uiview.internal.util

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The answer a WebViewUtil.toSync block hands back; the first value given wins.
 */
class Continuation<T> {
    private val latch = CountDownLatch(1)

    @Volatile
    private var value: T? = null

    fun submit(value: T) {
        // Once the latch is open, later values are ignored.
        if (latch.count > 0) {
            this.value = value
            latch.countDown()
        }
    }

    fun resume(value: T) = submit(value)

    operator fun invoke(value: T) = submit(value)

    internal fun await(timeoutMillis: Long): T? {
        return try {
            if (latch.await(timeoutMillis, TimeUnit.MILLISECONDS)) value else null
        } catch (e: InterruptedException) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt()
            null
        }
    }
}
