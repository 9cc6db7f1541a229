/*
 * Runs the app interactively inside a single Robolectric test. It starts the account server,
 * points the app's preferences at it and builds MainActivity, then reads commands from standard
 * input one line at a time. Each line's first word picks an action on the TvDriver: a remote key,
 * typing into the focused field, a click by text, a wait, a text dump of the screen or a PNG
 * screenshot. After every line, 100 ms of the app's clock run. The server stops only once input
 * ends.
 */
package com.veltazo.player.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent
import android.widget.EditText
import com.veltazo.player.tv.server.AccountServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * The start: the account server stand-in on a free loopback port and the app on a TV screen,
 * driven by commands read from standard input (see the README).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TvStart {
    @Test fun start() {
        val server = AccountServer()
        RuntimeEnvironment.getApplication().getSharedPreferences("tv", 0).edit().putString("server", server.address).commit()
        println("Account server: ${server.address}")
        val tv = TvDriver(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        tv.run(300)
        val keys = mapOf("up" to KeyEvent.KEYCODE_DPAD_UP, "down" to KeyEvent.KEYCODE_DPAD_DOWN, "left" to KeyEvent.KEYCODE_DPAD_LEFT,
            "right" to KeyEvent.KEYCODE_DPAD_RIGHT, "back" to KeyEvent.KEYCODE_BACK)
        var toast: CharSequence? = null
        System.`in`.bufferedReader().forEachLine { line ->
            val command = line.trim().substringBefore(' ')
            // With the empty default, a bare command such as "wait" gets an empty argument, which
            // toLongOrNull turns into null, so it waits 1000 ms.
            val argument = line.trim().substringAfter(' ', "")
            when (command) {
                in keys -> tv.key(keys.getValue(command))
                "enter" -> tv.key(if (tv.focused is EditText) KeyEvent.KEYCODE_ENTER else KeyEvent.KEYCODE_DPAD_CENTER)
                "type" -> (tv.focused as? EditText)?.setText(argument) ?: println("No field has the focus")
                "click" -> if (!tv.click(argument)) println("Nothing shown says \"$argument\"")
                "wait" -> tv.run(argument.toLongOrNull() ?: 1000)
                "screen" -> {
                    println("----")
                    // Prints every shown view that has a label, one per line. The focused view is
                    // marked with "> ".
                    tv.views().filter { tv.label(it).isNotEmpty() }.forEach { println((if (it.isFocused) "> " else "  ") + tv.label(it)) }
                    // Each toast is printed once: the last one printed is kept in toast and
                    // skipped until a different one appears.
                    ShadowToast.getTextOfLatestToast()?.takeIf { it != toast }?.let { toast = it; println("  [message] $it") }
                }
                "shot" -> {
                    val view = tv.activity.window.decorView
                    // Under Robolectric, the class's NATIVE graphics mode is what lets draw paint
                    // real pixels into this bitmap.
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    File(argument).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                "" -> {}
                else -> println("Commands: up down left right enter back, type TEXT, click TEXT, wait MS, screen, shot FILE.png")
            }
            tv.run(100)
        }
        // Reached only after standard input closes, because forEachLine blocks until then.
        server.stop()
    }
}
