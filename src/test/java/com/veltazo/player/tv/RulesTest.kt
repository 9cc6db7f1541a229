/*
 * Tests the app's rule helpers directly, without going through screens. Each subject gets its
 * inputs injected: a lambda for the server, a lambda for the clock, byte functions for the cache
 * and plain timestamps. Every expected value can therefore be traced from the arguments. The
 * catalog tests share asked with server, so its size and contents show which network pages were
 * requested.
 */
package com.veltazo.player.tv

import android.app.Activity
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import androidx.media3.datasource.HttpDataSource
import java.io.File
import java.io.IOException
import java.nio.file.Files
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * A new temp folder for each test instance. Catalog databases and .cache files are written
     * here.
     */
    private val dir: File = Files.createTempDirectory("rules").toFile()

    /**
     * Even ids go to group Even and odd ids to Odd. Only t1 (9.0) and t2 (5.0) get a nonzero
     * rating, which fixes the sort expectations below.
     */
    private fun title(i: Int) = JSONObject().put("id", "t$i").put("name", "Title $i").put("group", if (i % 2 == 0) "Even" else "Odd")
        .put("rating", mapOf(1 to 9.0, 2 to 5.0)[i] ?: 0.0)

    /** A server of 1500 titles that answers pages by offset and limit, and counts its calls. */
    private val asked = mutableListOf<String>()
    /**
     * Both offset and limit must be present, or !! throws. Offset 1000 with limit 1000 yields
     * t1000 to t1499, and total is 1500 for every page.
     */
    private val server: (String) -> JSONObject = { path ->
        asked.add(path)
        val u = Uri.parse(path)
        val offset = u.getQueryParameter("offset")!!.toInt()
        JSONObject().put("items", JSONArray((offset until minOf(1500, offset + u.getQueryParameter("limit")!!.toInt())).map(::title))).put("total", 1500)
    }

    /**
     * Lists a page's ids in the order they were returned.
     */
    private fun ids(page: JSONObject) = (0 until page.getJSONArray("items").length()).map { page.getJSONArray("items").getJSONObject(it).getString("id") }

    @Test fun localCatalogDownloadsEveryPageThenFiltersSortsAndPages() {
        val catalog = TvLocalCatalog(File(dir, "a.db"))
        val progress = mutableListOf<Int>()
        val first = catalog.read("me", "/catalog?provider=p&kind=movies&limit=2", server) { progress.add(it) }
        // Two pages were fetched, at offsets 0 and 1000. After the first, 1000 of 1500 truncates
        // to 66 percent, and 100 is then reported twice.
        assertEquals(listOf(66, 100, 100), progress)
        assertEquals(listOf(0, 1000), asked.map { Uri.parse(it).getQueryParameter("offset")!!.toInt() })
        assertEquals(1500, first.getInt("total"))
        // limit=2 trims the first read to the first two stored titles.
        assertEquals(listOf("t0", "t1"), ids(first))
        assertEquals(JSONArray(listOf("Even", "Odd")).toString(), first.getJSONArray("groups").toString())
        fun read(query: String) = catalog.read("me", "/catalog?provider=p&kind=movies&limit=3&$query", server)
        // Unrated titles come after rated ones in both directions and keep id order among
        // themselves. That gives t1 then t2 for descending and t2 then t1 for ascending, each
        // followed by t0.
        assertEquals(listOf("t1", "t2", "t0"), ids(read("sort=rating_desc")))
        assertEquals(listOf("t2", "t1", "t0"), ids(read("sort=rating_asc")))
        // Names compare as text, so Title 10 comes before Title 2 and Title 999 is the largest
        // name.
        assertEquals(listOf("t0", "t1", "t10"), ids(read("sort=name_asc")))
        assertEquals(listOf("t999", "t998", "t997"), ids(read("sort=name_desc")))
        // The query matches case-insensitively. The Odd titles containing Title 101 are t101,
        // t1011, t1013, t1015, t1017 and t1019, six in all, and offset=1 skips t101.
        assertEquals(listOf("t1011", "t1013", "t1015"), ids(read("group=Odd&q=TITLE%20101&offset=1")))
        assertEquals(6, read("group=Odd&q=title%20101").getInt("total"))
        assertEquals(listOf("t7"), ids(read("item=t7")))
        // around centres a page on one title: with limit 3 there is one neighbour on each side.
        // With group=Odd, the neighbours come only from that group.
        assertEquals(listOf("t499", "t500", "t501"), ids(read("around=t500")))
        assertEquals(listOf("t499", "t501", "t503"), ids(read("group=Odd&around=t501")))
        // Every read after the download is answered locally, so the server saw only the two page
        // requests.
        assertEquals(2, asked.size)
    }

    @Test fun localCatalogKeepsNoRowsOfAFailedDownloadAndFetchesAMissingSeriesItem() {
        val file = File(dir, "b.db")
        val catalog = TvLocalCatalog(file)
        // The server promises 3 titles and sends none, which must end in IllegalStateException.
        val failed = runCatching { catalog.read("me", "/catalog?provider=p&kind=live", { JSONObject().put("items", JSONArray()).put("total", 3) }) }
        assertTrue(failed.exceptionOrNull() is IllegalStateException)
        // The failed download must leave the titles table empty.
        SQLiteDatabase.openDatabase(file.path, null, 0).use { db -> db.rawQuery("SELECT count(*) FROM titles", null).use { it.moveToFirst(); assertEquals(0, it.getInt(0)) } }
        val answer = JSONObject().put("items", JSONArray(listOf(title(9)))).put("total", 1)
        val fetched = catalog.read("me", "/catalog?provider=p&kind=series&item=t9", { path ->
            asked.add(path)
            if (path.contains("item=")) answer else JSONObject().put("items", JSONArray()).put("total", 0)
        })
        // The single item is requested with limit=1 placed before the item parameter.
        assertEquals("/catalog?provider=p&kind=series&limit=1&item=t9", asked.last())
        // JSONObject does not override equals, so this holds only if the server's own object is
        // returned.
        assertEquals(answer, fetched)
    }

    @Test fun catalogCacheExpiresCapsAtADayBoundsMemoryAndDropsUnreadableFiles() {
        var now = 1_000L
        // Both byte functions reverse, so whatever put writes can be read back by get. The
        // trailing lambda is the clock.
        val cache = TvCatalogCache(dir, { it.reversedArray() }, { it.reversedArray() }) { now }
        cache.put("a", "A", 5_000)
        assertEquals("A", cache.peek("a"))
        // The third argument to put acts as an expiry instant, so at now 5_000 entry a is gone
        // from both peek and get.
        now = 5_000
        assertNull(cache.peek("a"))
        assertNull(cache.get("a"))
        cache.put("b", "B", Long.MAX_VALUE)
        // Even an expiry of Long.MAX_VALUE runs out one day after the put.
        now += 86_400_000
        assertNull(cache.get("b"))
        (0..24).forEach { cache.put("k$it", "v$it", Long.MAX_VALUE) }
        // After 25 more entries, k0 is no longer in memory, which is what peek reads. get still
        // loads it from its file.
        assertNull(cache.peek("k0"))
        assertEquals("v0", cache.get("k0"))
        // A second function that throws, or one that does not undo the reversal, makes get return
        // null instead of failing.
        assertNull(TvCatalogCache(dir, { it }, { throw IOException() }) { now }.get("k1"))
        assertNull(TvCatalogCache(dir, { it }, { it.reversedArray() }) { now }.get("k1"))
        cache.clear()
        assertNull(cache.get("k2"))
        // clear also deletes every .cache file in dir.
        assertEquals(0, dir.listFiles()!!.count { it.name.endsWith(".cache") })
    }

    @Test fun audioLabels() {
        // The language comes from the code, and words in the name add Commentary and 5.1.
        assertEquals("English · Commentary · 5.1", TvAudioLabel.format("English 5.1 commentary", "eng", 0))
        // A channel count of 6 gives 5.1 and wins over the 7.1 in the name.
        assertEquals("German · 5.1", TvAudioLabel.format("Dolby 7.1", "de", 1, 6))
        assertEquals("Portuguese", TvAudioLabel.format("", "pt-BR", 0))
        assertEquals("Czech", TvAudioLabel.format(null, "cs", 0))
        // An undefined language falls back to Audio plus index + 1. AD reads as Audio description,
        // and 2 channels as Stereo.
        assertEquals("Audio 3 · Audio description · Stereo", TvAudioLabel.format("AD", "und", 2, 2))
        // Without a language code, the language is taken from the name.
        assertEquals("French", TvAudioLabel.format("VF french", null, 0))
    }

    @Test fun searchSubmitsOnConfirmingKeysAndActionsOnly() {
        assertTrue(TvSearchSubmit.accepts(EditorInfo.IME_ACTION_SEARCH))
        assertTrue(TvSearchSubmit.accepts(EditorInfo.IME_ACTION_DONE, KeyEvent.KEYCODE_DPAD_CENTER))
        // A confirming IME action submits, and with IME_NULL only an Enter key-up does.
        // DPAD_CENTER counts only together with a real action. Delete or letter keys, or a
        // trailing argument of 1, block submission.
        assertTrue(TvSearchSubmit.accepts(EditorInfo.IME_NULL, KeyEvent.KEYCODE_ENTER, KeyEvent.ACTION_UP))
        assertFalse(TvSearchSubmit.accepts(EditorInfo.IME_NULL, KeyEvent.KEYCODE_ENTER, KeyEvent.ACTION_DOWN))
        assertFalse(TvSearchSubmit.accepts(EditorInfo.IME_NULL, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_UP))
        assertFalse(TvSearchSubmit.accepts(EditorInfo.IME_ACTION_SEARCH, KeyEvent.KEYCODE_DEL))
        assertFalse(TvSearchSubmit.accepts(EditorInfo.IME_ACTION_GO, KeyEvent.KEYCODE_A))
        assertFalse(TvSearchSubmit.accepts(EditorInfo.IME_ACTION_GO, KeyEvent.KEYCODE_ENTER, KeyEvent.ACTION_UP, 1))
        // rawEnter accepts numpad Enter on key up. It rejects a key down, and a trailing argument
        // of 1.
        assertTrue(TvSearchSubmit.rawEnter(KeyEvent.KEYCODE_NUMPAD_ENTER, KeyEvent.ACTION_UP))
        assertFalse(TvSearchSubmit.rawEnter(KeyEvent.KEYCODE_ENTER, KeyEvent.ACTION_DOWN))
        assertFalse(TvSearchSubmit.rawEnter(KeyEvent.KEYCODE_SEARCH, KeyEvent.ACTION_UP, 1))
    }

    @Test fun seeksStackClampAndRunOneAtATime() {
        val seeks = TvSeekAccumulator()
        // With no known duration there is no seek.
        assertNull(seeks.add(10.0, 5.0, Double.NaN))
        // -50 from 5 clamps to 0. The next +20 starts from that pending 0, not from the current 5.
        assertEquals(0.0, seeks.add(-50.0, 5.0, 100.0)!!, 0.0)
        assertEquals(20.0, seeks.add(20.0, 5.0, 100.0)!!, 0.0)
        // begin hands out the pending target and marks a seek as running.
        assertEquals(20.0, seeks.begin()!!, 0.0)
        // +500 from the pending 20 clamps to 99 for a duration of 100. It has to wait, because a
        // seek is running.
        assertEquals(99.0, seeks.add(500.0, 5.0, 100.0)!!, 0.0)
        assertNull(seeks.begin())
        // Completing 20 reports that another target, 99, is waiting; completing 99 later reports
        // that none is.
        assertTrue(seeks.complete(20.0))
        assertEquals(99.0, seeks.begin()!!, 0.0)
        assertFalse(seeks.complete(99.0))
        assertNull(seeks.begin())
    }

    @Test fun recoveryRetriesTwiceUntilAMinuteOfProgress() {
        val recovery = TvPlaybackRecovery()
        // Retries wait 1 s and then 3 s, and a third failure gets null.
        assertEquals(listOf(1_000L, 3_000L, null), List(3) { recovery.delay() })
        recovery.progress(10.0)
        recovery.progress(69.0)
        // Progress from 10 to 69 covers 59 seconds, which is not enough to reset the count.
        assertNull(recovery.delay())
        recovery.progress(70.0)
        // At 70, sixty seconds after 10, the count resets and the first delay comes back.
        assertEquals(1_000L, recovery.delay())
    }

    @Test fun remoteKeysAndTheFullScreenBackGate() {
        val gate = TvFullscreenBackGate()
        // For these press times, only the presses at 200 and 5_200 return true.
        assertEquals(listOf(false, false, true, false, false, true), listOf(0L, 100L, 200L, 1_000L, 5_001L, 5_200L).map(gate::press))
        gate.press(6_000)
        gate.reset()
        // reset forgets earlier presses, so a press 300 ms after the last one returns false.
        assertFalse(gate.press(6_300))
        val keys = TvRemoteKeySequence()
        keys.capture(4)
        // A captured key matches a single release: the second release of 4 and a release of 5 both
        // return false.
        assertEquals(listOf(true, false, false), listOf(4, 4, 5).map(keys::release))
    }

    @Test fun datesParseWithOrWithoutFractions() {
        // A fraction of .500 adds 500 ms. An offset of +01:00 gives an instant 3_600_000 ms
        // earlier than the same clock time in UTC. Text that does not parse gives 0.
        assertEquals(1_740_823_200_500L, TvDates.timestamp("2025-03-01T10:00:00.500Z"))
        assertEquals(1_740_819_600_000L, TvDates.timestamp("2025-03-01T10:00:00+01:00"))
        assertEquals(0L, TvDates.timestamp("soon"))
        // An empty value is displayed as Not supplied.
        assertEquals("Not supplied", TvDates.display(""))
    }

    @Test fun helpersOfTheActivity() {
        val item = JSONObject().put("group", "Action")
        val list = listOf("Drama", "Action", "Drama", "Action").mapIndexed { i, g -> JSONObject().put("id", i).put("group", g) }
        // Items in the given item's group come first, and each group keeps its input order: ids 1
        // and 3, then 0 and 2.
        assertEquals(listOf(1, 3, 0, 2), list.sortedWith(MainActivityGroupComparator(item)).map { it.getInt("id") })
        // Only an HTTP response-code failure matches; a plain IOException and null do not.
        assertTrue(MainActivityInvalidResponseFilter(HttpDataSource.InvalidResponseCodeException(404, "Not Found")))
        assertFalse(MainActivityInvalidResponseFilter(IOException()))
        assertFalse(MainActivityInvalidResponseFilter(null))
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        val username = EditText(activity)
        val password = EditText(activity)
        val row = LinearLayout(activity)
        val listener = MainActivityItemSelectedListener(username, password, row)
        // Position 1 disables both fields and hides the row, and position 0 restores all three.
        listener.onItemSelected(null, null, 1, 1)
        assertEquals(listOf(false, false, View.GONE), listOf(username.isEnabled, password.isEnabled, row.visibility))
        listener.onItemSelected(null, null, 0, 0)
        assertEquals(listOf(true, true, View.VISIBLE), listOf(username.isEnabled, password.isEnabled, row.visibility))
    }

    @Test fun accountStatusAndExpiryBranches() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Builds a minimal me object, where putOpt leaves out a null subscription. It renders that
        // object with no-op callbacks and returns the texts now on screen.
        fun render(subscription: JSONObject?, serverTime: Long = 0, vararg providers: JSONObject): List<String> {
            val parent = LinearLayout(activity)
            val me = JSONObject().put("user", JSONObject()).put("providers", JSONArray(providers.toList())).put("serverTime", serverTime).putOpt("subscription", subscription)
            renderTvAccount(TvDesign(activity), parent, me, "b", {}, {}, {}, {}, {}, {})
            activity.setContentView(parent)
            return TvDriver(activity).texts()
        }
        val both = render(JSONObject().put("unlimited", true).put("trialPending", true))
        // Unlimited with a pending trial shows READY TO START together with No expiry.
        assertTrue(both.containsAll(listOf("READY TO START", "No expiry", "Streaming Ease member")))
        assertTrue(render(JSONObject().put("unlimited", true)).containsAll(listOf("ACTIVE", "No expiry")))
        assertTrue("Starts on first playback" in render(JSONObject().put("trialPending", true)))
        val expires = JSONObject().put("expires", "2025-03-01T10:00:00Z")
        // Expiry is compared with serverTime: at the exact instant the status is INACTIVE, and one
        // millisecond before it is ACTIVE.
        assertTrue("INACTIVE" in render(expires, 1_740_823_200_000L))
        assertTrue("ACTIVE" in render(expires, 1_740_823_199_999L))
        val shown = render(null, 0, JSONObject().put("id", "a").put("name", "A").put("type", "m3u").put("expires", JSONObject.NULL).put("expiryKnown", true),
            JSONObject().put("id", "b").put("name", "B").put("type", "xtream"))
        // With no subscription the status is INACTIVE. A null expiry marked as known reads No
        // expiry, and an absent one reads Not supplied.
        assertTrue(shown.containsAll(listOf("INACTIVE", "M3U", "● SELECTED", "Provider expiry: No expiry", "Provider expiry: Not supplied")))
        assertFalse("XTREAM" in shown)
    }
}
