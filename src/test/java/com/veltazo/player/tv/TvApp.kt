/*
 * Sets up each Robolectric test against an in-memory account server. Before each test a new server
 * starts and its address goes into the app's "tv" preferences; after the test the server stops.
 * Helpers write M3U playlists and HLS streams as files in a temporary directory and return their
 * file URIs. signIn calls the server's /login and /providers over HTTP and saves the token in the
 * same preferences, and start then builds MainActivity. launch runs signIn before start, so the
 * token is already stored when the activity is created. see, click and type act on whatever the
 * TvDriver in tv shows, and failed checks report the latest toast.
 */
package com.veltazo.player.tv

import android.widget.EditText
import com.veltazo.player.tv.server.AccountServer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The app against the account server stand-in, on playlist and stream files that each test writes. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
abstract class TvApp {
    lateinit var server: AccountServer
    lateinit var tv: TvDriver
    var token: String? = null
    val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("tv", 0)
    /**
     * Each instance gets its own temporary directory, and JUnit makes a new instance for every
     * test method, so files from different tests stay apart.
     */
    val dir: File = Files.createTempDirectory("tv").toFile()
    /**
     * getValue throws until a /login for this email, usually from signIn, has created the account
     * on the server.
     */
    val account get() = server.accounts.getValue("me@example.com")

    @Before fun startServer() {
        server = AccountServer()
        prefs.edit().putString("server", server.address).commit()
    }

    @After fun stopServer() = server.stop()

    /**
     * Creates any folders named in name, so "movie/Up.m3u8" makes dir/movie first. Returns the
     * file: URI, which both the app and the server can open with URL.
     */
    fun file(name: String, text: String) = File(dir, name).apply { parentFile!!.mkdirs(); writeText(text) }.toURI().toString()

    /** A two-minute HLS stream with two audio renditions and subtitles; ended = false makes it live. */
    fun hls(name: String, ended: Boolean = true) = file(name, "#EXTM3U\n" +
        "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"English 5.1\",LANGUAGE=\"en\",CHANNELS=\"6\"\n" +
        "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"Director commentary\",LANGUAGE=\"en\",CHANNELS=\"2\"\n" +
        "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"s\",NAME=\"English\",LANGUAGE=\"en\"\n" +
        "#EXTINF:60.0,\na.ts\n#EXTINF:60.0,\nb.ts\n" + if (ended) "#EXT-X-ENDLIST\n" else "")

    /**
     * Builds an M3U entry. For example, entry("News", u, "group-title=\"TV\"") gives "#EXTINF:-1
     * group-title=\"TV\",News" followed by a line with u.
     */
    fun entry(name: String, url: String, attributes: String = "") = "#EXTINF:-1 $attributes,$name\n$url"
    /**
     * The stream's URI contains "/movie/", and that is what makes the server's playlist reader
     * file this entry under kind movies rather than live.
     */
    fun movie(name: String, group: String = "Drama", attributes: String = "") = entry(name, hls("movie/$name.m3u8"), "group-title=\"$group\" $attributes")
    fun playlist(vararg entries: String) = file("list.m3u", "#EXTM3U\n" + entries.joinToString("\n"))

    fun api(method: String, path: String, body: JSONObject? = null): JSONObject {
        val connection = URL(server.address + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        // The token is set only by signIn. Without it, the server answers 401 to anything but
        // /login.
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) connection.apply { doOutput = true }.outputStream.use { it.write(body.toString().toByteArray()) }
        // Error answers are read from errorStream, so a 4xx or 5xx status still returns its JSON
        // body, such as {"error": ...}, instead of throwing.
        val stream = if (connection.responseCode >= 400) connection.errorStream else connection.inputStream
        return JSONObject(stream.use { String(it.readBytes()) })
    }

    /** Signs in as me@example.com through the server and adds each playlist (name to URL). */
    fun signIn(vararg playlists: Pair<String, String>): List<String> {
        token = api("POST", "/login", JSONObject().put("email", "me@example.com").put("password", "secret")).getString("token")
        prefs.edit().putString("token", token).commit()
        // Returns the ids the server gave the playlists, in the order they were passed.
        return playlists.map { (name, url) -> api("POST", "/providers", JSONObject().put("type", "m3u").put("name", name).put("url", url)).getString("id") }
    }

    /**
     * Stores the driver in tv, then runs 100 ms of the app's clock so the first screen can settle.
     */
    fun start() = TvDriver(Robolectric.buildActivity(MainActivity::class.java).setup().get()).also { tv = it; it.run(100) }

    /** Signs in with one playlist of these entries and starts the app. */
    fun launch(vararg entries: String): String = signIn("Home" to playlist(*entries)).first().also { start() }

    /**
     * kind is compared with each title's kind, such as movies, live or series. The server answers
     * at most 200 items by default.
     */
    fun titles(provider: String, kind: String) = api("GET", "/catalog?provider=$provider&kind=$kind").getJSONArray("items")

    /**
     * Each text must appear within TvDriver's wait. A failure message lists the texts shown and
     * the latest toast.
     */
    fun see(vararg texts: String) = texts.forEach { assertTrue("$it not in ${tv.texts()}, message: ${said()}", tv.shows(it)) }

    fun click(text: String) {
        // Checking first makes a missing text fail the test with a readable message, rather than
        // leaving a false return from tv.click unnoticed.
        see(text)
        tv.click(text)
    }

    /**
     * Sets the text of the first shown EditText whose hint equals hint. If no such field is shown,
     * first throws NoSuchElementException.
     */
    fun type(hint: String, text: String) = tv.views().filterIsInstance<EditText>().first { it.hint == hint }.setText(text)

    fun said(): String? = ShadowToast.getTextOfLatestToast()?.toString()
}
