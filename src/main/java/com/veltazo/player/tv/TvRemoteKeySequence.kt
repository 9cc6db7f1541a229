package com.veltazo.player.tv

// Remembers handled key presses so that the matching release can be consumed.
class TvRemoteKeySequence {
    private val handled = mutableSetOf<Int>()
    fun capture(code: Int) { handled.add(code) }
    /**
     * True only for a captured press; each press is consumed at most once.
     */
    fun release(code: Int): Boolean = handled.remove(code)
}
