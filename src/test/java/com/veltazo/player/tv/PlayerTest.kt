/*
 * Runs playback end to end: the parental PIN gate, saved and resumed progress, the on-screen
 * controls, full-screen back handling, failing streams and a title started by a cast request.
 * Positions are read from the clock text "m:ss / 2:00", the length every test movie here shows.
 * Because the clock keeps moving, checks compare against values read while paused or use
 * tolerances.
 */
package com.veltazo.player.tv

import android.view.KeyEvent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PlayerTest : TvApp() {
    private fun watch(title: String) {
        click("Movies")
        click(title)
        click("▶  Watch now")
    }

    /**
     * Parses the first text matching "m:ss / 2:00" into seconds, so 0:35 becomes 35.
     * firstNotNullOf throws if no such text is on screen.
     */
    private fun seconds() = tv.texts().firstNotNullOf { Regex("(\\d+):(\\d\\d) / 2:00").matchEntire(it) }.groupValues.let { it[1].toInt() * 60 + it[2].toInt() }

    @Test fun lockedTitleAsksForThePin() {
        // commit writes synchronously, so the PIN is stored before the app launches.
        prefs.edit().putString("pin", "1234").commit()
        launch(movie("Fast Lane", "Action", "ageRating=\"18+\""))
        watch("Fast Lane")
        see("Enter your PIN")
        type("PIN", "0000")
        click("Play")
        assertEquals("Wrong PIN", said())
        // A wrong PIN must not start playback.
        assertFalse("Pause" in tv.texts())
        type("PIN", "1234")
        click("Play")
        see("0:01 / 2:00")
    }

    @Test fun playbackSavesProgressAndResumesThere() {
        launch(movie("Fast Lane"))
        watch("Fast Lane")
        see("0:01 / 2:00")
        tv.run(30_000)
        // About 30 seconds of play must already be saved, within 1.5 seconds, while the player is
        // still open.
        assertEquals(30.0, account.history.single().getDouble("position"), 1.5)
        tv.run(5_000)
        click("Back")
        assertEquals(120.0, account.history.single().getDouble("duration"), 0.0)
        val position = account.history.single().getDouble("position")
        assertTrue(position > 34)
        click("Fast Lane")
        click("▶  Watch now")
        // Resume is expected one second past the saved whole seconds, so a saved position of 35.4
        // reads 0:36.
        see("0:%02d / 2:00".format(position.toInt() + 1))
    }

    @Test fun controlsSeekSwitchTracksAndLeaveFullScreenOnTheSecondBack() {
        launch(movie("Fast Lane"))
        watch("Fast Lane")
        see("0:01 / 2:00")
        tv.click("Pause")
        val paused = seconds()
        tv.click("Forward 10 seconds")
        tv.click("Forward 10 seconds")
        // While paused, two forward presses add exactly 20 seconds.
        assertEquals(paused + 20, seconds())
        tv.click("Audio")
        see("English · Commentary · Stereo")
        tv.click("Subtitles")
        see("Subtitles off")
        tv.click("Speed")
        see("Speed 1.25×")
        tv.click("Full screen")
        assertFalse("Audio" in tv.texts())
        tv.key(KeyEvent.KEYCODE_DPAD_LEFT)
        tv.key(KeyEvent.KEYCODE_BACK)
        see("Press back again to leave full screen")
        tv.run(300)
        tv.key(KeyEvent.KEYCODE_BACK)
        see("Audio")
        // Ending at paused plus 10 means the DPAD_LEFT press in full screen took 10 seconds off
        // the two forward jumps.
        assertEquals(paused + 10, seconds())
        // The activity must consume both the down and the up event of play/pause.
        assertTrue(tv.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)))
        assertTrue(tv.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)))
    }

    @Test fun httpFailureIsRetriedThenShownAndAnUnreadableStreamAsksForConversion() {
        launch(entry("Broken", server.address + "/gone.m3u8", "group-title=\"News\""), movie("Odd"))
        file("movie/Odd.m3u8", "not a stream")
        click("Live TV")
        click("Broken")
        // The missing file answers 404, and a reconnect notice is shown along with the final
        // error.
        see("Reconnecting…", "Playback stopped: the stream answered HTTP 404")
        click("Back")
        watch("Odd")
        see("This stream can't be converted here")
    }

    @Test fun castTitlePlaysAndReportsPlaying() {
        val provider = launch(movie("Fast Lane"))
        val id = titles(provider, "movies").getJSONObject(0).getString("id")
        api("POST", "/cast", JSONObject().put("provider", provider).put("kind", "movies").put("id", id))
        see("Fast Lane", "0:01 / 2:00")
        assertTrue(tv.until { api("GET", "/cast/result?id=$id").optString("status") == "playing" })
    }
}
