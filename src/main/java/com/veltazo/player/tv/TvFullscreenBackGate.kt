package com.veltazo.player.tv

// Accepts a second press that comes between 180 ms and 4 s after the first.
class TvFullscreenBackGate {
    private var first: Long? = null

    fun press(now: Long): Boolean {
        val started = first
        if (started == null || now - started > 4000L) { first = now; return false }
        // A press under 180 ms after the first is ignored without restarting the window.
        if (now - started < 180L) return false
        first = null
        return true
    }

    fun reset() {
        first = null
    }
}
