/*
 * Clamps and merges seeks into one pending target and runs one seek at a time: call add, then
 * begin, then complete with the target begin returned.
 */
package com.veltazo.player.tv

import kotlin.math.max

/** Merges repeated seeks into the newest pending absolute target. */
internal class TvSeekAccumulator {
    var pending: Double? = null
        private set
    private var running: Double? = null

    fun add(
        delta: Double,
        current: Double,
        duration: Double,
    ): Double? {
        if (!duration.isFinite() || duration <= 0.0 || !current.isFinite()) return null
        val base = pending ?: current
        // Example: with no pending target, current 10, delta 30 and duration 35, the sum 40 is
        // clamped to 34.
        pending = (base + delta).coerceIn(0.0, max(0.0, duration - 1))
        return pending
    }

    fun begin(): Double? {
        if (running != null) return null
        val target = pending ?: return null
        running = target
        return target
    }

    fun complete(target: Double): Boolean {
        if (running != target) return false
        running = null
        if (pending == target) {
            pending = null
            return false
        }
        // True means a newer target arrived while this one ran, so begin should be called again.
        return pending != null
    }

    fun clear() {
        pending = null
        running = null
    }
}
