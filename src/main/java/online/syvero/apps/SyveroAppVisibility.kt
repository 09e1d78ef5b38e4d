/*
 * Counts started activities in an atomic integer that is safe across threads; a stop never drives
 * it below zero, and any positive count means the app is in the foreground.
 */
package online.syvero.apps

import java.util.concurrent.atomic.AtomicInteger

object SyveroAppVisibility {
    private val startedCount = AtomicInteger(0)

    fun onActivityStarted() {
        startedCount.incrementAndGet()
    }

    fun onActivityStopped() {
        startedCount.updateAndGet { value ->
            (value - 1).coerceAtLeast(0)
        }
    }

    fun isForeground(): Boolean = startedCount.get() > 0
}
