/*
 * Walks the app shell's flows on screen: signing in, the account page, adding playlists,
 * refreshing, the parental PIN and signing out. After each screen step the test checks the state
 * behind it. That state is the fake server's accounts, the account's saved providers and history,
 * or the shared preferences keys provider, pin and token. A rejected form must show its message
 * through said() and leave that state untouched.
 */
package com.veltazo.player.tv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AppShellTest : TvApp() {
    @Test fun signsInOnceBothFieldsAreFilled() {
        start()
        type("Email", "me@example.com")
        click("Sign in")
        assertEquals("Enter your email and password", said())
        // A rejected first attempt must not create any server account.
        assertTrue(server.accounts.isEmpty())
        type("Password", "secret")
        tv.click("Sign in")
        see("Add a playlist to start watching.")
        assertEquals(1, server.accounts.size)
    }

    @Test fun accountShowsUserStatusAndPlaylistsAndOpensAnother() {
        val (_, kids) = signIn("Home" to playlist(movie("Fast Lane")), "Kids" to playlist(movie("Paper Boats")))
        start()
        click("Account")
        see("me@example.com", "INACTIVE", "Home", "Kids", "● SELECTED", "M3U")
        tv.click("Open playlist")
        see("Paper Boats")
        // The second id returned by signIn is the one stored as the chosen provider.
        assertEquals(kids, prefs.getString("provider", null))
    }

    @Test fun addsXtreamAndM3uPlaylists() {
        file("portal/get.php", "#EXTM3U\n" + movie("Fast Lane"))
        signIn()
        start()
        click("Add playlist")
        click("Save")
        assertEquals("Enter the playlist URL", said())
        // Points at the portal folder inside dir, where the get.php playlist was written at the
        // start of the test.
        type("Server or playlist URL", dir.toURI().toString() + "portal")
        tv.click("Save")
        assertEquals("Enter the Xtream username", said())
        type("Username", "joe")
        type("Password", "pw")
        tv.click("Save")
        see("USERNAME", "joe")
        click("Add playlist")
        tv.click("M3U URL")
        type("Server or playlist URL", playlist(movie("Paper Boats")))
        tv.click("Save")
        see("2 saved", "XTREAM")
        // Providers keep the order they were added in, and the M3U one stores an empty username.
        assertEquals(listOf("xtream" to "joe", "m3u" to ""), account.providers.map { it.getString("type") to it.getString("username") })
    }

    @Test fun refreshLoadsTheChangedPlaylist() {
        launch(movie("Fast Lane"))
        see("Fast Lane")
        playlist(movie("Slow Boat"))
        click("Account")
        click("Refresh selected playlist")
        click("Back to watching")
        see("Slow Boat")
    }

    @Test fun parentalPinNeedsFourDigits() {
        launch()
        click("Account")
        click("Parental lock")
        type("4-digit PIN", "12")
        click("Save PIN")
        assertEquals("The PIN must be 4 digits", said())
        // A two-digit PIN must leave the pin key unset.
        assertNull(prefs.getString("pin", null))
        type("4-digit PIN", "1234")
        tv.click("Save PIN")
        see("Your account")
        assertEquals("1234", prefs.getString("pin", null))
    }

    @Test fun signOutForgetsTheToken() {
        launch()
        click("Account")
        click("Sign out")
        see("Email", "Password")
        assertNull(prefs.getString("token", null))
    }
}
