/*
 * Exercises browsing end to end: the home rows, Live TV group filtering, movie sorting and paging,
 * series seasons, search timing, related titles and My list. Order checks go through before, which
 * compares positions in the flattened list of on-screen texts. Removals are polled for instead of
 * checked once, because the screen updates after the click returns.
 */
package com.veltazo.player.tv

import android.view.KeyEvent
import android.widget.EditText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BrowsingTest : TvApp() {
    /**
     * Two Dramas and two Actions, with Fast Lane rated highest and Night Run given no rating.
     */
    private val movies = arrayOf(movie("The Long Road", "Drama", "rating=\"7.9\""), movie("Fast Lane", "Action", "rating=\"8.6\""),
        movie("Quiet Days", "Drama", "rating=\"6.1\""), movie("Night Run", "Action"))

    /**
     * Fails when first is missing, because indexOf gives -1. It also fails when second is missing,
     * because 0 until -1 is empty.
     */
    private fun before(first: String, second: String) = tv.texts().let { assertTrue("$first before $second in $it", it.indexOf(first) in 0 until it.indexOf(second)) }

    @Test fun homeShowsSpotlightContinueWatchingWithRemoveAndMyList() {
        val provider = signIn("Home" to playlist(*movies)).first()
        val titles = titles(provider, "movies")
        // Seeds 30 of 120 seconds of progress for the first catalog title and a favorite for the
        // third, so Continue watching and My list both have rows before start.
        api("POST", "/history", JSONObject().put("item", titles.getJSONObject(0)).put("position", 30).put("duration", 120))
        api("POST", "/favorites", JSONObject().put("item", titles.getJSONObject(2)))
        start()
        see("TONIGHT’S SPOTLIGHT", "Fast Lane", "Continue watching", "My list", "Quiet Days")
        before("Continue watching", "The Long Road")
        click("×")
        assertTrue(tv.until { "Continue watching" !in tv.texts() })
        assertTrue(account.history.isEmpty())
    }

    @Test fun liveTvFiltersByGroupAndPlaysAChannel() {
        launch(entry("World News", hls("news.m3u8", false), "group-title=\"News\""), entry("Sports One", hls("sports.m3u8", false), "group-title=\"Sports\""))
        click("Live TV")
        click("Sports")
        assertTrue(tv.until { "World News" !in tv.texts() })
        click("Sports One")
        see("LIVE  0:01", "Pause")
    }

    @Test fun moviesSortByNameAndPageWithMore() {
        // Added in descending order, so playlist order shows Movie 30 first and the name sort has
        // to reverse it. The first page of the sorted list stops before Movie 25.
        launch(*(30 downTo 1).map { movie("Movie %02d".format(it)) }.toTypedArray())
        click("Movies")
        see("30 titles")
        before("Movie 30", "Movie 29")
        click("Sort: Playlist order")
        see("Sort: Name A–Z")
        before("Movie 01", "Movie 02")
        assertFalse("Movie 25" in tv.texts())
        click("More")
        see("Movie 30")
    }

    @Test fun seriesDetailsListEpisodesBySeasonAndPlayOne() {
        launch(*listOf("Harbor S01E01", "Harbor S01E02", "Harbor S02E01").map { entry(it, hls("series/$it.m3u8"), "group-title=\"Mystery\"") }.toTypedArray())
        click("Series")
        click("Harbor")
        see("Episodes", "Season 1", "Season 2")
        before("Harbor S01E02", "Season 2")
        click("Harbor S02E01")
        see("0:01 / 2:00")
    }

    @Test fun searchRunsAfterTypingStopsOrAtOnceOnEnter() {
        launch(*movies)
        click("Movies")
        see("4 titles")
        type("Search by title", "lane")
        // Half a second after typing, the unfiltered list is still shown, so the search waits
        // longer than that before it runs.
        tv.run(500)
        assertTrue("Quiet Days" in tv.texts())
        see("1 title", "Fast Lane")
        val activity = tv.activity as MainActivity
        val screens = activity.generation
        // Enter must rebuild the screen once, straight away. The pending timer from typing must
        // not rebuild it again during the next second.
        tv.views().filterIsInstance<EditText>().first().apply { setText("quiet") }.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        assertEquals(screens + 1, activity.generation)
        see("Quiet Days")
        tv.run(1000)
        assertEquals(screens + 1, activity.generation)
    }

    @Test fun moreLikeThisPutsTheSameGroupFirst() {
        launch(*movies)
        click("Movies")
        click("Fast Lane")
        see("More like this", "Night Run")
        before("Night Run", "The Long Road")
        // Related titles must be filled in, not left on the loading placeholder.
        assertFalse("Loading…" in tv.texts())
    }

    @Test fun myListTakesTheSpotlightTitle() {
        launch(*movies)
        click("＋  My list")
        assertTrue(tv.until { said() == "Added to My list" })
        click("My list")
        see("Fast Lane. Action")
    }
}
