package com.veltazo.player.tv

import android.app.Activity
import android.os.Looper
import android.view.FocusFinder
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Drives the activity as a remote would, for the start and the tests. */
class TvDriver(val activity: Activity) {
    /** Lets the app's threads and the main looper run for ms of the app's clock. */
    fun run(ms: Long) {
        var left = ms
        while (left > 0) {
            Thread.sleep(2)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(left, 10)))
            left -= 10
        }
    }

    /** Waits until condition holds, at most 15 s of real time. */
    fun until(condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) return false
            run(10)
        }
        return true
    }

    fun views(): List<View> {
        val found = mutableListOf<View>()
        fun walk(view: View) {
            if (!view.isShown) return
            found.add(view)
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        return found
    }

    /** The focused view (Robolectric's Activity.getCurrentFocus answers null). */
    val focused: View? get() = activity.window.currentFocus

    fun label(view: View) = ((view as? TextView)?.let { (it.text.ifEmpty { it.hint } ?: "").toString() }?.ifEmpty { null } ?: view.contentDescription?.toString()).orEmpty()

    fun texts() = views().map(::label).filter { it.isNotEmpty() }

    fun shows(text: String) = until { texts().any { it.contains(text) } }

    /** Focuses and clicks the shown view with that text (or its clickable parent), else picks it in a spinner. */
    fun click(text: String): Boolean {
        var view: View? = views().lastOrNull { label(it) == text }
        while (view != null && !view.isClickable) view = view.parent as? View
        if (view != null) {
            view.requestFocusFromTouch()
            view.performClick()
            run(50)
            return true
        }
        val spinner = views().filterIsInstance<Spinner>().firstOrNull { s -> (0 until s.count).any { s.getItemAtPosition(it) == text } } ?: return false
        spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it) == text })
        run(50)
        return true
    }

    /** A remote key, down and up, through the activity; arrows the app leaves alone move the focus. */
    fun key(code: Int) {
        // A key leaves touch mode, as on a TV; with nothing focused, the first view takes the focus.
        (focused ?: activity.window.decorView).requestFocusFromTouch()
        if (!activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))) {
            val direction = mapOf(KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP, KeyEvent.KEYCODE_DPAD_DOWN to View.FOCUS_DOWN,
                KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT to View.FOCUS_RIGHT)[code]
            if (direction != null) FocusFinder.getInstance().findNextFocus(activity.window.decorView as ViewGroup, focused, direction)?.requestFocus(direction)
        }
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        run(50)
    }
}
