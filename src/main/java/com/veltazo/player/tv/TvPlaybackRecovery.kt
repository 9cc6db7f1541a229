package com.veltazo.player.tv

// Allows two retries (after 1 s, then 3 s); a minute of playback progress past the
// baseline restores the retry budget.
class TvPlaybackRecovery {
    private var attempts = 0
    private var baseline: Double? = null

    fun delay(): Long? {
        if (attempts >= 2) return null
        // Cleared so progress measured after the retry starts from a fresh baseline.
        baseline = null
        return if (attempts++ == 0) 1_000L else 3_000L
    }

    fun progress(position: Double) {
        val old = baseline
        if (old == null || position < old) { baseline = position; return }
        if (position - old >= 60.0) { attempts = 0; baseline = position }
    }
}
