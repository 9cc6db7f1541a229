/*
 * Layers a centred loading spinner, a message card just below it and a bottom panel of title,
 * clock and controls over the video. Callers use message and clearMessage for notices, loading for
 * the spinner, time for the clock text and controls for full screen, and streamEnded combines the
 * first two. The only shared timing state is the hide Runnable. message cancels it before posting
 * again, so an older timeout never closes a newer message.
 */
package com.veltazo.player.tv

import android.app.Activity
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ProgressBar

// Drawn over the player's surface: a spinner, a message, and the title, time and controls below.
class TvPlaybackOverlay(activity: Activity, design: TvDesign, title: String) : FrameLayout(activity) {
    /**
     * Public so callers can add their own buttons; controls(shown, keep) later walks these
     * children.
     */
    val controls = design.row()
    private val spinner = ProgressBar(activity)
    private val message = design.text("", 20).apply {
        gravity = Gravity.CENTER
        setPadding(design.px(24), design.px(14), design.px(24), design.px(14))
        background = design.shape(0xDD0B1019.toInt(), 14)
        visibility = View.GONE
    }
    private val name = design.text(title, 30).apply { setTypeface(null, Typeface.BOLD) }
    private val time = design.text("", 15, design.muted)
    /**
     * Kept as one instance so removeCallbacks in message cancels exactly the timeout it posted.
     */
    private val hide = Runnable { clearMessage() }

    init {
        addView(spinner, LayoutParams(design.px(72), design.px(72), Gravity.CENTER))
        // Centred like the spinner, but the top margin pushes the card down so it sits below the
        // spinner instead of over it.
        addView(message, LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER).apply { topMargin = design.px(150) })
        val panel = design.column().apply {
            setPadding(design.px(40), design.px(60), design.px(40), design.px(24))
            background = GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, intArrayOf(0xEE0B1019.toInt(), 0x000B1019))
            addView(name)
            addView(time)
            design.space(this, 12)
            addView(design.controlRail(controls))
        }
        addView(panel, LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))
    }

    /** Shows text in the middle; with seconds, only for that long. */
    fun message(text: String, seconds: Long = 0) {
        removeCallbacks(hide)
        message.text = text
        message.visibility = View.VISIBLE
        // A value of 3 posts hide after 3000 ms. Zero or a negative value leaves the text up until
        // clearMessage or the next message.
        if (seconds > 0) postDelayed(hide, seconds * 1000)
    }

    fun clearMessage() {
        message.visibility = View.GONE
    }

    fun loading(on: Boolean) {
        spinner.visibility = if (on) View.VISIBLE else View.GONE
    }

    fun streamEnded() {
        loading(false)
        message("The stream has ended")
    }

    /** "1:05 / 42:10" for a title of known length, else "LIVE 1:05". */
    fun time(position: Double, duration: Double) {
        // Position 65.4 with duration 2530 gives "1:05 / 42:10". A zero, negative or NaN duration
        // takes the live form, which puts two spaces after LIVE.
        time.text = if (duration > 0) "${clock(position)} / ${clock(duration)}" else "LIVE  ${clock(position)}"
    }

    /** Hidden in full screen: the title, the time and every control but keep. */
    fun controls(shown: Boolean, keep: View) {
        val visibility = if (shown) View.VISIBLE else View.GONE
        name.visibility = visibility
        time.visibility = visibility
        // Compared by identity, so only that exact view stays visible when the others are hidden.
        for (i in 0 until controls.childCount) controls.getChildAt(i).let { it.visibility = if (it === keep) View.VISIBLE else visibility }
    }

    private fun clock(seconds: Double): String {
        // Truncates and clamps at zero: 3725.9 gives "1:02:05", 65 gives "1:05" and -3 gives
        // "0:00".
        val s = seconds.toLong().coerceAtLeast(0)
        return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
    }
}
