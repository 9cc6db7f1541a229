/*
 * Runs the whole TV client in one activity: it signs in to a JSON server, rebuilds the screen in
 * code for each page (home, browse, details, account, playlists, parental lock, PIN prompt) and
 * plays titles with an ExoPlayer. Network and disk work goes to a three-thread executor through
 * background(), and the results come back on the main Handler. The generation counter ties each
 * result to the screen that asked for it; reset() raises it and calls leave, and leave saves
 * progress and releases the player. Catalog pages pass through load(): first the encrypted
 * TvCatalogCache, then TvLocalCatalog, which fetches from the server. While the activity is
 * resumed, castPoll asks the server every five seconds for a title cast from another device.
 */
package com.veltazo.player.tv

import android.app.Activity
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.util.Base64
import android.view.Gravity
import android.view.KeyEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Toast
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : Activity() {
    /**
     * Keeps the HTTP status next to the message, so background() can treat a 401 differently from
     * other failures.
     */
    private class HttpError(val code: Int, message: String) : IOException(message)

    private lateinit var prefs: SharedPreferences
    private lateinit var design: TvDesign
    private lateinit var cache: TvCatalogCache
    private lateinit var catalog: TvLocalCatalog
    private lateinit var root: FrameLayout
    private lateinit var scroll: ScrollView
    /**
     * Three worker threads, so several catalog, history and favorites requests for one screen can
     * run at once.
     */
    private val executor = Executors.newFixedThreadPool(3)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Shared across screens; dispatchKeyEvent feeds it key-downs consumed by the player and asks
     * it whether to swallow the matching key-up.
     */
    private val keys = TvRemoteKeySequence()
    private var me = JSONObject()
    /**
     * Set only while a player screen is shown; onPlayAnswer reads it to know whether the player
     * screen still exists.
     */
    private var overlay: TvPlaybackOverlay? = null
    /**
     * Cleanup for the current player screen; reset() and onDestroy call it before discarding the
     * views.
     */
    private var leave: (() -> Unit)? = null
    /**
     * Key handler installed by the player screens; it returns true for the keys it consumed.
     */
    private var playerKey: ((KeyEvent) -> Boolean)? = null
    /**
     * Set by mainScreen(), so the PIN prompt's Cancel and the player's Back return to the last tab
     * or details page shown.
     */
    private var lastScreen: () -> Unit = { home() }
    /**
     * Replaced by each browse() screen with a search that rebuilds that screen; until then a
     * submit does nothing.
     */
    private var submitSearch: (String) -> Unit = {}

    /** Raised on every screen change and playback start; a callback from an older one does nothing. */
    var generation = 0

    /** Id of the title another device cast to this TV, until its result is sent. */
    var incomingCastItem: String? = null

    // The catalog cache's AES key, made once and kept in the preferences.
    private val key by lazy {
        // The key is read only when the cache first encrypts or decrypts, which needs prefs to be
        // set already (onCreate does that first).
        val saved = prefs.getString("key", null)?.let { Base64.decode(it, Base64.NO_WRAP) }
        // With no saved key, 32 random bytes (an AES-256 key) are made and stored as Base64, so
        // the same key can still read the cache after a restart.
        SecretKeySpec(saved ?: ByteArray(32).also {
            SecureRandom().nextBytes(it)
            prefs.edit().putString("key", Base64.encodeToString(it, Base64.NO_WRAP)).apply()
        }, "AES")
    }

    /**
     * Posted in onResume and removed in onPause, so the polling runs only while the activity is in
     * the foreground.
     */
    private val castPoll = object : Runnable {
        override fun run() {
            // Skipped while signed out, and always = true keeps a cast from being dropped because
            // the user changed screens during the request.
            if (prefs.contains("token")) call("GET", "/cast", always = true) { json ->
                if (!json.has("id")) return@call
                // Stored before playback starts, so the player listener can later report the
                // outcome through castResult().
                incomingCastItem = json.getString("id")
                // Fetches just the cast title from the catalog, using the provider the sender
                // named, and plays the first match.
                load(catalogPath(json.optString("kind"), "&item=${Uri.encode(json.getString("id"))}", json.optString("provider"))) { text ->
                    items(JSONObject(text)).firstOrNull()?.let(::play)
                }
            }
            // Rescheduled whether or not the request has finished or the user is signed in.
            main.postDelayed(this, 5_000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Token, server, provider id, PIN and cache key all live in this private preferences file.
        prefs = getSharedPreferences("tv", MODE_PRIVATE)
        design = TvDesign(this)
        // The cache gets this activity's encrypt/decrypt, so its files on disk are stored only in
        // AES-GCM form.
        cache = TvCatalogCache(File(cacheDir, "catalog"), ::encrypt, ::decrypt)
        // Creates the database directory first, so the catalog can open its file on a fresh
        // install.
        catalog = TvLocalCatalog(getDatabasePath("catalog.db").also { it.parentFile?.mkdirs() })
        root = FrameLayout(this)
        setContentView(root)
        // A saved token skips the sign-in form; a stale one is handled later, when /me answers
        // 401.
        if (prefs.contains("token")) openHome() else signIn()
    }

    override fun onResume() {
        super.onResume()
        main.post(castPoll)
    }

    override fun onPause() {
        super.onPause()
        main.removeCallbacks(castPoll)
    }

    override fun onDestroy() {
        // Runs the player's cleanup (a last progress save and release) before the executor stops
        // taking work.
        leave?.invoke()
        design.close()
        executor.shutdown()
        super.onDestroy()
    }

    /**
     * Player keys are checked before normal dispatch, so d-pad and Back can be used by the player
     * before focus navigation sees them.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Key-ups that keys.release claims are swallowed, which can keep a Back release from
        // reaching the system after the player handled its press.
        if (event.action == KeyEvent.ACTION_UP && keys.release(event.keyCode)) return true
        if (event.action == KeyEvent.ACTION_DOWN && playerKey?.invoke(event) == true) {
            keys.capture(event.keyCode)
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * The output is the generated IV followed by the ciphertext and GCM tag; decrypt depends on
     * this layout.
     */
    private fun encrypt(plain: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        return cipher.iv + cipher.doFinal(plain)
    }

    private fun decrypt(data: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // Takes the first 12 bytes as the IV, the length the cipher makes for AES/GCM by default,
        // with a 128-bit tag.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, data, 0, 12))
        // Decrypts everything after the IV; doFinal throws if the tag does not match, for example
        // for a file written with another key.
        return cipher.doFinal(data, 12, data.size - 12)
    }

    // Requests

    private fun request(method: String, path: String, body: JSONObject? = null): JSONObject {
        // The base URL comes from the preferences, with a built-in default when none is stored;
        // path already carries its query string.
        val connection = URL(prefs.getString("server", "http://127.0.0.1:8086") + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 10_000
        connection.readTimeout = 60_000
        // The bearer token is sent whenever one is stored, so /login, sent while signed out, goes
        // without it.
        prefs.getString("token", null)?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            // Writing the body before reading responseCode makes this a request with a JSON body.
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val code = connection.responseCode
        // Error bodies come from errorStream; a missing stream gives an empty string, which
        // becomes an empty JSON object below.
        val text = (if (code >= 400) connection.errorStream else connection.inputStream)?.use { String(it.readBytes()) }.orEmpty()
        val json = if (text.isBlank()) JSONObject() else JSONObject(text)
        // Uses the server's "error" text when it has one; for example, a 500 with an empty body
        // becomes "The server answered 500".
        if (code >= 400) throw HttpError(code, json.optString("error").ifBlank { "The server answered $code" })
        return json
    }

    // Runs work on the executor and hands its JSON, or {"error"}, to done on the UI thread while the
    // screen that asked is still shown (always: in any case). A 401 leads back to sign-in.
    private fun background(always: Boolean = false, work: () -> JSONObject, done: (JSONObject) -> Unit) {
        // Captured before the work starts, so a screen change during the request makes the result
        // stale.
        val version = generation
        executor.execute {
            val json = try {
                work()
            } catch (e: HttpError) {
                if (e.code == 401) {
                    // Clears the token and shows sign-in on the UI thread, and done is never
                    // called, so the screen that asked gets no result.
                    main.post { prefs.edit().remove("token").apply(); signIn(); say(e.message!!) }
                    return@execute
                }
                JSONObject().put("error", e.message)
            } catch (e: Exception) {
                // Other failures, such as timeouts or invalid JSON, are passed on as {"error":
                // message}, using the class name when there is no message.
                JSONObject().put("error", e.message ?: e.javaClass.simpleName)
            }
            // Runs on the UI thread, since done builds views.
            main.post { if (always || version == generation) done(json) }
        }
    }

    /**
     * A server call wrapped in background(): done gets the parsed answer, or {"error"} on failure.
     */
    internal fun call(method: String, path: String, body: JSONObject? = null, always: Boolean = false, done: (JSONObject) -> Unit) =
        background(always, { request(method, path, body) }, done)

    // A catalog page: from the cache, else from the local catalog, which downloads what it lacks.
    private fun load(path: String, progress: ((Int) -> Unit)? = null, done: (String) -> Unit) {
        // The account email goes in front of every cache key, so two accounts on one TV never
        // share cached pages.
        val email = me.optJSONObject("user")?.optString("email").orEmpty()
        // peek runs on the UI thread; a hit calls done at once, before this function returns, with
        // no generation check.
        cache.peek(email + path)?.let { return done(it) }
        val version = generation
        // Progress updates are posted to the UI thread and dropped once the screen has changed.
        val report = progress?.let { { percent: Int -> main.post { if (version == generation) it(percent) }; Unit } }
        // A stored cache entry is read first; only on a miss does the local catalog read, using
        // request() for what it must download, and the result is cached until its expiresAt.
        background(work = {
            cache.get(email + path)?.let(::JSONObject)
                ?: catalog.read(email, path, { request("GET", it) }, report).also { cache.put(email + path, it.toString(), it.optLong("expiresAt")) }
        }) { done(it.toString()) }
    }

    /**
     * Picks the provider saved in the preferences, or the first one the account has, or null when
     * it has none.
     */
    private fun provider(): JSONObject? {
        val list = me.optJSONArray("providers") ?: JSONArray()
        val all = (0 until list.length()).map(list::getJSONObject)
        return all.firstOrNull { it.getString("id") == prefs.getString("provider", null) } ?: all.firstOrNull()
    }

    /**
     * For example, kind "movies" with extra "&sort=rating_desc&limit=1" gives
     * "/catalog?provider=<encoded id>&kind=movies&sort=rating_desc&limit=1"; kind is inserted
     * without encoding.
     */
    private fun catalogPath(kind: String, extra: String, provider: String = provider()?.optString("id").orEmpty()) =
        "/catalog?provider=${Uri.encode(provider)}&kind=$kind$extra"

    /**
     * An item that names its own provider (for example, one from history or a cast) keeps it;
     * otherwise the current provider is used.
     */
    private fun providerOf(item: JSONObject) = item.optString("provider").ifBlank { provider()?.optString("id").orEmpty() }

    private fun playPath(item: JSONObject) = "/play?provider=${Uri.encode(providerOf(item))}" +
        "&kind=${Uri.encode(item.optString("kind"))}&id=${Uri.encode(item.optString("id"))}"

    /**
     * An answer without an "items" array, including an error answer, gives an empty list.
     */
    private fun items(json: JSONObject) = json.optJSONArray("items")?.let { a -> (0 until a.length()).map(a::getJSONObject) }.orEmpty()

    private fun say(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    // Screens

    private fun reset() {
        // leave runs before generation++, so its saveProgress still matches the player's version
        // and the last position is sent.
        leave?.invoke()
        leave = null
        playerKey = null
        overlay = null
        // Every callback captured under the old generation now does nothing, unless it was started
        // with always = true.
        generation++
        root.removeAllViews()
    }

    private fun screen(): LinearLayout {
        reset()
        val page = design.column().apply { setPadding(design.px(40), design.px(20), design.px(40), design.px(40)) }
        // Kept in a field, so the details screen can scroll back to the top after its sections
        // arrive.
        scroll = ScrollView(this).apply { addView(page) }
        root.addView(scroll)
        return page
    }

    private fun mainScreen(tab: String, again: () -> Unit): LinearLayout {
        val page = screen()
        // Only the main screens update lastScreen; sign-in, account and PIN screens do not.
        lastScreen = again
        // Both account callbacks open the account screen; the header also shows the current
        // provider's name.
        design.header(page, tab, ::tab, ::account, ::account, provider()?.optString("name").orEmpty())
        return page
    }

    /**
     * Any key other than "home" and "favorites" is treated as a catalog kind and browsed.
     */
    private fun tab(key: String) = when (key) {
        "home" -> home()
        "favorites" -> favorites()
        else -> browse(key)
    }

    private fun heading(page: LinearLayout, title: String, note: String) {
        page.addView(design.text(title, 34).apply { setTypeface(null, Typeface.BOLD) })
        page.addView(design.text(note, 16, design.muted))
        design.space(page, 20)
    }

    private fun field(parent: LinearLayout, hint: String, type: Int = InputType.TYPE_CLASS_TEXT) = EditText(this).apply {
        this.hint = hint
        isSingleLine = true
        inputType = type
        setTextColor(Color.WHITE)
        setHintTextColor(design.muted)
        parent.addView(this, LinearLayout.LayoutParams(design.px(560), WRAP_CONTENT))
    }

    private fun actions(page: LinearLayout, vararg actions: View) = page.addView(design.row().apply { actions.forEach(::addView) })

    /**
     * Movies and series pass a 2/3 poster ratio, and other kinds pass 0; a click opens the item
     * unless the caller passes another action.
     */
    private fun card(item: JSONObject, compact: Boolean = false, progress: Double = 0.0, remove: (() -> Unit)? = null, click: () -> Unit = { open(item) }): View {
        val kind = item.optString("kind")
        return design.card(item.optString("name"), item.optString("group"), item.optString("logo"), progress, compact, item.optDouble("rating", 0.0),
            if (kind == "movies" || kind == "series") 2f / 3f else 0f, item.optString("ageRating"), remove, click)
    }

    /**
     * Splits the list into rails of four, so 10 items give rails of 4, 4 and 2.
     */
    private fun rails(parent: LinearLayout, list: List<JSONObject>, make: (JSONObject) -> View) = list.chunked(4).forEach { design.rail(parent, it.map(make)) }

    /**
     * Live channels and episodes start playing at once; other kinds open their details page first.
     */
    private fun open(item: JSONObject) = if (item.optString("kind") in setOf("live", "episode")) play(item) else details(item)

    private fun signIn() {
        val page = screen()
        heading(page, "Sign in", "Use your account to watch your playlists on this TV.")
        val email = field(page, "Email", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        val password = field(page, "Password", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        actions(page, design.action("Sign in", true) {
            // Checks only that both fields are filled; the server decides whether the credentials
            // are right.
            if (email.text.isBlank() || password.text.isBlank()) return@action say("Enter your email and password")
            call("POST", "/login", JSONObject().put("email", email.text.toString().trim()).put("password", password.text.toString())) { json ->
                if (json.has("error")) return@call say(json.getString("error"))
                // The token is saved before /me is called, so the request in openHome sends it.
                prefs.edit().putString("token", json.getString("token")).apply()
                openHome()
            }
        })
        email.requestFocus()
    }

    /**
     * Loads the account and its providers into me before the home screen, because provider() and
     * load() read from me.
     */
    private fun openHome() = call("GET", "/me") { json ->
        if (!json.has("error")) {
            me = json
            return@call home()
        }
        val page = screen()
        page.addView(design.text(json.getString("error"), 18))
        // On failure, shows the error with a Try again button that repeats the whole /me request.
        actions(page, design.action("Try again", true, ::openHome))
    }

    private fun home() {
        val page = mainScreen("home") { home() }
        // With no provider, the screen offers only the way to add a playlist.
        if (provider() == null) {
            page.addView(design.text("Add a playlist to start watching.", 20, design.muted))
            design.space(page, 16)
            return actions(page, design.action("Add playlist", true, ::addPlaylist))
        }
        val spotlight = design.column()
        val history = design.column()
        val favorites = design.column()
        // The three columns are added up front, so the rows keep this order whichever request
        // answers first.
        listOf(spotlight, history, favorites).forEach(page::addView)
        // The spotlight is the single top-rated movie; an empty answer leaves the column empty.
        load(catalogPath("movies", "&sort=rating_desc&limit=1")) { text ->
            val top = items(JSONObject(text)).firstOrNull() ?: return@load
            design.hero(spotlight, top.optString("name"), top.optString("description").ifBlank { top.optString("group") }, { play(top) }, { toggleFavorite(top) })
        }
        call("GET", "/history") { json ->
            val list = items(json)
            // With no history, the Continue watching section is not shown.
            if (list.isEmpty()) return@call
            design.section(history, "Continue watching")
            // Progress is position over duration, for example 600 of 2400 seconds gives 0.25;
            // removing an entry deletes it on the server and then rebuilds home.
            rails(history, list) { item ->
                card(item, progress = item.optDouble("position", 0.0) / item.optDouble("duration", 0.0), remove = {
                    call("DELETE", "/history?id=${Uri.encode(item.optString("id"))}") { home() }
                }) { play(item) }
            }
        }
        // Home passes always = false, so an empty My list adds nothing there.
        myList(favorites, false)
    }

    private fun myList(parent: LinearLayout, always: Boolean) = call("GET", "/favorites") { json ->
        val list = items(json)
        // On the My list tab the section always shows, along with any error text from the server.
        if (list.isNotEmpty() || always) design.section(parent, "My list", json.optString("error"))
        if (list.isEmpty() && always) parent.addView(design.text("Titles you add to My list appear here.", 16, design.muted))
        rails(parent, list) { card(it) }
    }

    private fun favorites(): Unit = myList(mainScreen("favorites") { favorites() }, true)

    /**
     * The server toggles the item and reports the new state in "favorite"; show defaults to a
     * toast, but the player passes its overlay message instead.
     */
    private fun toggleFavorite(item: JSONObject, show: (String) -> Unit = ::say) = call("POST", "/favorites", JSONObject().put("item", item)) { json ->
        show(json.optString("error").ifBlank { if (json.optBoolean("favorite")) "Added to My list" else "Removed from My list" })
    }

    private fun browse(kind: String, group: String = "", q: String = "", sort: String = "") {
        // Saves the current filters, so Cancel or Back from a PIN prompt or the player rebuilds
        // this same screen.
        val page = mainScreen(kind) { browse(kind, group, q, sort) }
        val body = design.row().apply { gravity = Gravity.TOP }
        page.addView(body)
        val side = design.column()
        body.addView(side, LinearLayout.LayoutParams(design.px(250), WRAP_CONTENT).apply { rightMargin = design.px(28) })
        val content = design.column()
        body.addView(content, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        val bar = design.row()
        content.addView(bar)
        bar.addView(ImageView(this).apply { setImageResource(R.drawable.ic_search_titles); setColorFilter(design.muted) }, LinearLayout.LayoutParams(design.px(40), design.px(40)))
        val input = field(bar, "Search by title").apply {
            layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            setText(q)
            imeOptions = EditorInfo.IME_ACTION_SEARCH
        }
        // Each press moves to the next order and wraps around, so "Lowest rated" (index 4) goes
        // back to (4 + 1) % 5 = 0, "Playlist order".
        val sorts = listOf("" to "Playlist order", "name_asc" to "Name A–Z", "name_desc" to "Name Z–A", "rating_desc" to "Top rated", "rating_asc" to "Lowest rated")
        val current = sorts.indexOfFirst { it.first == sort }
        // Keeps the typed text, so changing the sort does not lose an unsent query.
        bar.addView(design.action("Sort: ${sorts[current].second}") { browse(kind, group, input.text.toString(), sorts[(current + 1) % sorts.size].first) })
        val status = design.text("Loading catalog 0%", 16, design.muted)
        content.addView(status)
        val grid = design.column()
        content.addView(grid)
        // Both refs are shared with the text watcher; pending holds the delayed submit made by
        // scheduleSearchSubmit.
        val scheduled = Ref.BooleanRef()
        val pending = Ref.ObjectRef<Runnable>()
        // Cancels any pending debounced submit first, then rebuilds the screen with the trimmed
        // query.
        submitSearch = { pending.element?.let(input::removeCallbacks); browse(kind, group, it.trim(), sort) }
        // setText(q) was called before this line, so restoring the query does not reach the
        // watcher.
        input.addTextChangedListener(MainActivitySearchTextWatcher(scheduled, input, pending))
        input.setOnEditorActionListener { _, action, event ->
            TvSearchSubmit.accepts(action, event?.keyCode, event?.action, event?.repeatCount ?: 0).also { if (it) submitSearch(input.text.toString()) }
        }
        input.setOnKeyListener { _, code, event -> TvSearchSubmit.rawEnter(code, event.action, event.repeatCount).also { if (it) submitSearch(input.text.toString()) } }
        // Only non-empty filters go into the query string; group and q are URL-encoded, sort is
        // not.
        val filters = (if (group.isNotEmpty()) "&group=${Uri.encode(group)}" else "") + (if (q.isNotEmpty()) "&q=${Uri.encode(q)}" else "") + (if (sort.isNotEmpty()) "&sort=$sort" else "")
        // Loads one page of 24 titles; later pages are added under the earlier ones in the same
        // grid.
        fun page(offset: Int) {
            load(catalogPath(kind, "$filters&limit=24&offset=$offset"), { status.text = "Loading catalog $it%" }) { text ->
                val json = JSONObject(text)
                // On error the message replaces the progress text and nothing else is drawn.
                if (json.has("error")) return@load run { status.text = json.getString("error") }
                val total = json.optInt("total")
                status.text = if (total == 1) "1 title" else "$total titles"
                if (offset == 0) {
                    // The group sidebar is built once, from the first page, with "" shown as
                    // "All"; choosing a group clears the search query but keeps the sort.
                    val groups = json.optJSONArray("groups") ?: JSONArray()
                    (listOf("") + (0 until groups.length()).map(groups::getString)).forEach { g ->
                        side.addView(design.sidebarItem(g.ifEmpty { "All" }, g == group) { browse(kind, g, "", sort) })
                    }
                }
                val list = items(json)
                rails(grid, list) { card(it) }
                // For example, with 60 titles: offset 0 shows 24, More loads 24 more, the third
                // load adds 12, and at 60 = total no More button is added.
                val shown = offset + list.size
                lateinit var more: View
                // The button removes itself before loading, so only the last page has one.
                more = design.action("More") { grid.removeView(more); page(shown) }
                if (shown < total) grid.addView(more)
            }
        }
        page(0)
        // Set only after the first page was requested and the watcher attached.
        scheduled.element = true
    }

    private fun details(item: JSONObject) {
        val kind = item.optString("kind")
        // Episodes highlight the Series tab; the details screen becomes lastScreen, so playback
        // returns here.
        val page = mainScreen(if (kind == "episode") "series" else kind) { details(item) }
        design.hero(page, item.optString("name"), item.optString("description").ifBlank { item.optString("group") }, { watch(item) }, { toggleFavorite(item) })
        // The Loading text is held in a ref, so it can be removed once every section has arrived.
        val holder = Ref.ObjectRef<Any>().apply { element = design.text("Loading…", 16, design.muted).also(page::addView) }
        val container = design.column()
        page.addView(container)
        val id = Uri.encode(item.optString("id"))
        val provider = providerOf(item)
        // Insertion order matches paths by index: for a series, episodes come first and similar
        // titles second; for other kinds only similar titles.
        val sections = LinkedHashMap<String, Any>()
        val paths = mutableListOf<String>()
        if (kind == "series") {
            sections["episodes"] = "Episodes"
            paths.add(catalogPath("series", "&series=$id", provider))
        }
        sections["similar"] = "More like this"
        paths.add(catalogPath(kind, "&around=$id&limit=24", provider))
        val counter = Ref.IntRef()
        // One slot per request, so answers can arrive in any order and still be shown in section
        // order.
        val result = Ref.ObjectRef<Any>().apply { element = arrayOfNulls<Pair<String, String>>(paths.size) }
        // Starts every request at once; each answer goes to the callback with its index and the
        // shared counter.
        sections.keys.forEachIndexed { index, key ->
            load(paths[index], done = MainActivityStringLambda(generation, this, index, counter, key, paths.size, result, sections, item, container, kind == "live", scroll, holder))
        }
    }

    private fun section(container: LinearLayout, key: String, title: String, json: JSONObject, item: JSONObject, live: Boolean) {
        design.section(container, title, json.optString("error"))
        // The opened title is removed from its own list.
        val list = items(json).filter { it.optString("id") != item.optString("id") }
        if (key == "episodes") {
            // Episodes are grouped by their "group" value, shown as a season heading, and each
            // card starts playback directly.
            list.groupBy { it.optString("group") }.forEach { (season, episodes) ->
                container.addView(design.text(season, 17, design.muted))
                rails(container, episodes) { card(it, live) { play(it) } }
            }
        } else {
            // Other lists are ordered by MainActivityGroupComparator built from the opened item;
            // live passes as the compact flag, so channel cards are compact.
            rails(container, list.sortedWith(MainActivityGroupComparator(item))) { card(it, live) }
        }
    }

    private fun watch(item: JSONObject) {
        // Series play their first episode, fetched with limit=1; every other kind plays the item
        // itself.
        if (item.optString("kind") != "series") return play(item)
        load(catalogPath("series", "&series=${Uri.encode(item.optString("id"))}&limit=1", providerOf(item))) { text ->
            items(JSONObject(text)).firstOrNull()?.let(::play) ?: say("No episodes yet")
        }
    }

    private fun account() {
        val page = screen()
        // Loads /me again, so the account screen shows the current providers, and stores them in
        // me for provider().
        call("GET", "/me") { json ->
            if (json.has("error")) return@call page.addView(design.text(json.getString("error"), 18))
            me = json
            // Choosing a provider saves its id and goes home; clearing the caches reopens this
            // screen when it finishes.
            renderTvAccount(design, page, json, provider()?.optString("id").orEmpty(), ::home, { p ->
                prefs.edit().putString("provider", p.getString("id")).apply()
                home()
            }, { clearCaches { account() } }, ::parental, ::signOut, ::addPlaylist)
        }
    }

    /**
     * Clearing runs on the executor because both caches work on disk; then runs only if the screen
     * has not changed.
     */
    private fun clearCaches(then: () -> Unit) = background(work = { catalog.clear(); cache.clear(); JSONObject() }) { then() }

    private fun signOut() {
        // The token is removed first, so no later request is sent as the signed-out account.
        prefs.edit().remove("token").apply()
        // Clears the cached pages on the executor, since they are kept for the signed-out account.
        clearCaches {}
        signIn()
    }

    private fun addPlaylist() {
        val page = screen()
        heading(page, "Add playlist", "Connect an Xtream account or an M3U URL.")
        val type = Spinner(this).apply { adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_spinner_dropdown_item, listOf("Xtream account", "M3U URL")) }
        page.addView(type, LinearLayout.LayoutParams(design.px(560), WRAP_CONTENT))
        val name = field(page, "Name")
        val url = field(page, "Server or playlist URL", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
        val username = field(page, "Username")
        val passwordRow = design.row()
        page.addView(passwordRow)
        val password = field(passwordRow, "Password", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        // The selection listener receives the username and password fields and the password row.
        type.onItemSelectedListener = MainActivityItemSelectedListener(username, password, passwordRow)
        actions(page, design.action("Save", true) {
            // Position 0 is "Xtream account"; M3U playlists send an empty username and password.
            val xtream = type.selectedItemPosition == 0
            if (url.text.isBlank()) return@action say("Enter the playlist URL")
            if (xtream && username.text.isBlank()) return@action say("Enter the Xtream username")
            val body = JSONObject().put("type", if (xtream) "xtream" else "m3u").put("name", name.text.toString().trim()).put("url", url.text.toString().trim())
                .put("username", if (xtream) username.text.toString().trim() else "").put("password", if (xtream) password.text.toString() else "")
            call("POST", "/providers", body) { json ->
                if (json.has("error")) return@call say(json.getString("error"))
                // The new playlist becomes the current provider before the account screen reloads.
                prefs.edit().putString("provider", json.getString("id")).apply()
                account()
            }
        }, design.action("Cancel") { account() })
        name.requestFocus()
    }

    private fun parental() {
        val page = screen()
        heading(page, "Parental lock", if (prefs.contains("pin")) "The lock is on: titles rated 16 or older ask for the PIN." else "Set a 4-digit PIN to lock titles rated 16 or older.")
        val pin = field(page, "4-digit PIN", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD)
        actions(page, design.action("Save PIN", true) {
            // Exactly four digits; the PIN is kept as text in the preferences.
            if (!(pin.text matches Regex("\\d{4}"))) return@action say("The PIN must be 4 digits")
            prefs.edit().putString("pin", pin.text.toString()).apply()
            say("Parental lock is on")
            account()
        }, design.action("Remove lock") {
            prefs.edit().remove("pin").apply()
            say("Parental lock is off")
            account()
        })
        pin.requestFocus()
    }

    // Player

    private fun play(item: JSONObject) {
        // Reads the leading number of the age rating: "16+" gives 16, and "PG" or a missing rating
        // gives 0.
        val age = Regex("^\\d+").find(item.optString("ageRating"))?.value?.toIntOrNull() ?: 0
        // The PIN is asked only when a PIN is set and the title is rated 16 or older.
        if (!prefs.contains("pin") || age < 16) return startPlayback(item)
        val page = screen()
        heading(page, "Enter your PIN", "${item.optString("name")} is rated ${item.optString("ageRating")}.")
        val pin = field(page, "PIN", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD)
        actions(page, design.action("Play", true) {
            // Compares against the saved PIN; a wrong PIN leaves the prompt open.
            if (pin.text.toString() == prefs.getString("pin", null)) startPlayback(item) else say("Wrong PIN")
        }, design.action("Cancel") { lastScreen() })
        pin.requestFocus()
    }

    private fun startPlayback(item: JSONObject) {
        // reset() raises generation first, so version belongs to this player screen.
        reset()
        val version = generation
        // The surface is added first and the overlay on top of it; begin() reads the surface as
        // the first child of root.
        root.addView(layoutInflater.inflate(R.layout.tv_player_surface, root, false))
        val overlay = TvPlaybackOverlay(this, design, item.optString("name"))
        this.overlay = overlay
        root.addView(overlay)
        overlay.loading(true)
        // Until the stream starts, the only player key handled is Back.
        playerKey = { event -> (event.keyCode == KeyEvent.KEYCODE_BACK).also { if (it) lastScreen() } }
        val done = Ref.BooleanRef()
        val pending = Ref.ObjectRef<Any>()
        // Shows a timeout after 15 seconds unless the /play answer has set done or the screen has
        // changed.
        pending.element = Runnable {
            if (!done.element && version == generation) {
                overlay.loading(false)
                overlay.message("The server did not answer")
            }
        }.also { main.postDelayed(it, 15_000) }
        // Stored under version, so the answer starts the player only for this screen.
        call("GET", playPath(item), done = MainActivityJsonLambda(version, this, done, pending, item))
    }

    private fun source(factory: DefaultHttpDataSource.Factory, url: String) = DefaultMediaSourceFactory(factory).createMediaSource(MediaItem.fromUri(url))

    private fun begin(version: Int, item: JSONObject, json: JSONObject, overlay: TvPlaybackOverlay) {
        val live = item.optString("kind") == "live"
        // Cleared by leave and by recoverStream when the retry budget runs out, so pending retries
        // stop.
        val wantsPlayback = Ref.BooleanRef().apply { element = true }
        val recoveryPending = Ref.BooleanRef()
        val recovering = Ref.BooleanRef()
        val budget = TvPlaybackRecovery()
        val converted = Ref.BooleanRef()
        val attempted = Ref.BooleanRef()
        // The overlay and these refs are shared with the player listener and recoverStream, which
        // update them on errors.
        val overlayRef = Ref.ObjectRef<TvPlaybackOverlay>().apply { element = overlay }
        val offset = Ref.DoubleRef()
        val changing = Ref.BooleanRef()
        val total = Ref.DoubleRef()
        val factory = DefaultHttpDataSource.Factory().setConnectTimeoutMs(10_000)
        val media = ExoPlayer.Builder(this, TvRenderersFactory(this)).build()
        media.setVideoSurfaceView(root.getChildAt(0) as SurfaceView)
        // The listener gets every piece of shared state, so errors can go to recoverStream with
        // the same objects.
        media.addListener(MainActivityPlayerListener(version, this, item, wantsPlayback, recoveryPending, recovering, budget, converted, attempted, overlayRef, live, offset, media, changing, factory, total))
        media.setMediaSource(source(factory, json.getString("url")))
        // The saved position is in seconds, so 95.5 becomes 95500 ms.
        media.seekTo((json.optDouble("position", 0.0) * 1000).toLong())
        media.playWhenReady = true
        media.prepare()

        // Seconds into the title; also keeps total, the title's length, up to date.
        fun clock(): Double {
            // A converted stream starts at offset, so a player time of 30 s after converting from
            // 600 s gives 630 s.
            val shift = if (converted.element) offset.element else 0.0
            // total is set only when the player knows the duration.
            if (media.duration != C.TIME_UNSET) total.element = shift + media.duration / 1000.0
            return shift + media.currentPosition / 1000.0
        }
        // Updates total through clock() before saving, so the saved duration is current.
        val save = { clock(); saveProgress(version, this, changing, media, item, live, converted, offset, total) }
        leave = {
            save()
            wantsPlayback.element = false
            media.release()
        }
        // A once-a-second ticker updates the time display and the recovery budget and saves every
        // 30 ticks; it stops when the screen changes.
        main.postDelayed(object : Runnable {
            var seconds = 0
            override fun run() {
                if (version != generation) return
                val position = clock()
                overlay.time(position, total.element)
                budget.progress(position)
                if (++seconds % 30 == 0) save()
                main.postDelayed(this, 1_000)
            }
        }, 1_000)

        val seeker = TvSeekAccumulator()
        val gate = TvFullscreenBackGate()
        // Each press of Speed moves to the next entry and wraps from 0.75 back to 1.
        val speeds = listOf(1f, 1.25f, 1.5f, 2f, 0.75f)
        var speed = 0
        var subtitles = true
        var full = false
        fun seek(delta: Double) {
            // An unknown duration is passed as NaN; when add returns null, nothing is seeked.
            seeker.add(delta, media.currentPosition / 1000.0, if (media.duration == C.TIME_UNSET) Double.NaN else media.duration / 1000.0) ?: return
            var target = seeker.begin()
            // Seeks to each target begin() gives, and keeps going while complete() reports that
            // another target is waiting.
            while (target != null) {
                media.seekTo((target * 1000).toLong())
                target = if (seeker.complete(target)) seeker.begin() else null
            }
            overlay.time(clock(), total.element)
        }
        fun control(icon: Int, label: String, click: () -> Unit) = design.iconAction(icon, label, icon == R.drawable.ic_player_pause, click).also(overlay.controls::addView)
        lateinit var toggle: ImageButton
        lateinit var expand: ImageButton
        fun playPause() {
            // Toggling playWhenReady pauses or resumes without stopping the player.
            media.playWhenReady = !media.playWhenReady
            toggle.setImageResource(if (media.playWhenReady) R.drawable.ic_player_pause else R.drawable.ic_player_play)
            toggle.contentDescription = if (media.playWhenReady) "Pause" else "Play"
        }
        fun fullScreen(on: Boolean) {
            full = on
            // Resets the back gate on every change, so two Back presses are needed again to leave
            // full screen.
            gate.reset()
            overlay.clearMessage()
            // Hides the controls in full screen; expand is passed in as well.
            overlay.controls(!on, expand)
            expand.setImageResource(if (on) R.drawable.ic_player_collapse else R.drawable.ic_player_expand)
            expand.contentDescription = if (on) "Leave full screen" else "Full screen"
        }
        control(R.drawable.ic_player_back, "Back") { lastScreen() }
        control(R.drawable.ic_player_rewind, "Rewind 10 seconds") { seek(-10.0) }
        toggle = control(R.drawable.ic_player_pause, "Pause") { playPause() }
        control(R.drawable.ic_player_forward, "Forward 10 seconds") { seek(10.0) }
        control(R.drawable.ic_player_audio, "Audio") {
            // Flattens every audio group into (group, track index) pairs, so all audio tracks are
            // cycled in one list.
            val tracks = media.currentTracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }.flatMap { g -> (0 until g.length).map { g to it } }
            if (tracks.size < 2) return@control overlay.message("No other audio track", 3)
            // Moves to the track after the selected one and wraps; with 3 tracks and the last
            // selected, (2 + 1) % 3 = 0, and with none selected it starts at 0.
            val next = (tracks.indexOfFirst { (g, i) -> g.isTrackSelected(i) } + 1) % tracks.size
            val (group, index) = tracks[next]
            media.trackSelectionParameters = media.trackSelectionParameters.buildUpon().setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, index)).build()
            val format = group.getTrackFormat(index)
            overlay.message(TvAudioLabel.format(format.label, format.language, next, format.channelCount), 3)
        }
        control(R.drawable.ic_player_subtitles, "Subtitles") {
            // Does nothing but show a message when the stream has no text tracks.
            if (media.currentTracks.groups.none { it.type == C.TRACK_TYPE_TEXT }) return@control overlay.message("No subtitles for this title", 3)
            subtitles = !subtitles
            // Turns the text track type on or off instead of choosing a subtitle track.
            media.trackSelectionParameters = media.trackSelectionParameters.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !subtitles).build()
            overlay.message(if (subtitles) "Subtitles on" else "Subtitles off", 3)
        }
        control(R.drawable.ic_player_speed, "Speed") {
            speed = (speed + 1) % speeds.size
            media.setPlaybackSpeed(speeds[speed])
            // "1.0" is shown as "1×", while "1.25" stays "1.25×".
            overlay.message("Speed ${speeds[speed].toString().removeSuffix(".0")}×", 3)
        }
        control(R.drawable.ic_player_heart, "My list") { toggleFavorite(item) { overlay.message(it, 3) } }
        // Opening details rebuilds the screen, and reset() then saves progress and releases the
        // player.
        control(R.drawable.ic_player_more, "Details") { details(item) }
        expand = control(R.drawable.ic_player_expand, "Full screen") { fullScreen(!full) }
        toggle.requestFocus()
        // Returns true for keys the player consumed; out of full screen, the d-pad falls through
        // to normal focus movement between the controls.
        playerKey = { event ->
            when (event.keyCode) {
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> true.also { playPause() }
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> full.also { if (it) seek(if (event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT) -10.0 else 10.0) }
                KeyEvent.KEYCODE_DPAD_CENTER -> full.also { if (it) playPause() }
                // Outside full screen Back leaves the player; in full screen, a press the gate
                // accepts leaves full screen, and any other press shows a hint.
                KeyEvent.KEYCODE_BACK -> true.also {
                    if (!full) lastScreen()
                    else if (gate.press(SystemClock.uptimeMillis())) fullScreen(false)
                    else overlay.message("Press back again to leave full screen", 4)
                }
                else -> false
            }
        }
    }

    /** Tells the server what became of the title another device cast to this TV. */
    fun castResult(status: String) {
        // Clears the id first, so each cast gets only one result, sent with always = true even
        // after the screen changed.
        val id = incomingCastItem ?: return
        incomingCastItem = null
        call("POST", "/cast/result", JSONObject().put("id", id).put("status", status), always = true) {}
    }

    companion object {
        /** The answer of /play: starts the player unless the screen changed since it was asked. */
        fun onPlayAnswer(version: Int, activity: MainActivity, done: Ref.BooleanRef, pending: Ref.ObjectRef<Any>, item: JSONObject, json: JSONObject) {
            // Marks the answer as received and cancels the 15-second timeout, even when the result
            // is no longer wanted.
            done.element = true
            (pending.element as? Runnable)?.let(activity.main::removeCallbacks)
            if (version != activity.generation) return
            // A missing overlay means the player screen is no longer there.
            val overlay = activity.overlay ?: return
            if (json.has("error")) {
                overlay.loading(false)
                return overlay.message(json.getString("error"))
            }
            activity.begin(version, item, json, overlay)
        }

        /** One section of the details screen; once all arrived, renders them in order. */
        fun onDetailsSection(version: Int, activity: MainActivity, index: Int, counter: Ref.IntRef, key: String, count: Int, result: Ref.ObjectRef<Any>, fields: Map<String, Any>, item: JSONObject, container: LinearLayout, live: Boolean, scroll: ScrollView, holder: Ref.ObjectRef<Any>, text: String) {
            // Each answer goes into the slot for its index, so the order of arrival does not
            // matter.
            @Suppress("UNCHECKED_CAST") val texts = result.element as Array<Pair<String, String>?>
            texts[index] = key to text
            // Draws only when the last answer arrives and the details screen is still the current
            // one.
            if (++counter.element < count || version != activity.generation) return
            (holder.element as? View)?.let { (it.parent as? ViewGroup)?.removeView(it) }
            // Each section gets its title from fields and its answer parsed as JSON.
            texts.forEach { activity.section(container, it!!.first, fields[it.first].toString(), JSONObject(it.second), item, live) }
            // Scrolls back to the top, so focus and view start at the hero after the sections were
            // added.
            scroll.scrollTo(0, 0)
        }

        fun recoverStream(version: Int, activity: MainActivity, wantsPlayback: Ref.BooleanRef, recoveryPending: Ref.BooleanRef, recovering: Ref.BooleanRef, recoveryBudget: TvPlaybackRecovery, converted: Ref.BooleanRef, compatibilityAttempted: Ref.BooleanRef, overlayRef: Ref.ObjectRef<TvPlaybackOverlay>, live: Boolean, item: JSONObject, offset: Ref.DoubleRef, media: ExoPlayer, changing: Ref.BooleanRef, factory: DefaultHttpDataSource.Factory, total: Ref.DoubleRef, error: PlaybackException) {
            // Does nothing after the screen changed or after leave or a stop gave up playback.
            if (version != activity.generation || !wantsPlayback.element) return
            val overlay = overlayRef.element!!
            // Goes down the cause chain for an invalid-response-code error; an HTTP status means
            // the server answered but refused, not that the format is unreadable.
            val http = generateSequence<Throwable>(error) { it.cause }.firstOrNull(MainActivityInvalidResponseFilter) as HttpDataSource.InvalidResponseCodeException?
            if (http == null && !live && !compatibilityAttempted.element) {
                // A stream the player can't read is asked once more, converted, from where it stopped.
                compatibilityAttempted.element = true
                // The absolute position in seconds, adding the earlier offset if the stream was
                // already converted.
                val start = (if (converted.element) offset.element else 0.0) + media.currentPosition / 1000.0
                // Stops progress saves while the source is switched, so they do not store a wrong
                // position.
                changing.element = true
                overlay.loading(true)
                return activity.call("GET", activity.playPath(item) + "&convert=1&start=${start.toLong()}") { json ->
                    if (json.has("error")) {
                        changing.element = false
                        overlay.loading(false)
                        return@call overlay.message(json.getString("error"))
                    }
                    // From now on clock() and saveProgress add offset; total is reset so clock()
                    // computes it again from the new stream.
                    converted.element = true
                    offset.element = start
                    total.element = 0.0
                    media.setMediaSource(activity.source(factory, json.getString("url")))
                    media.prepare()
                    media.play()
                }
            }
            // A null delay from the budget means no retries are left.
            val delay = recoveryBudget.delay()
            if (delay == null) {
                // Cleared before stopping, so no retry scheduled earlier restarts the player.
                wantsPlayback.element = false
                media.stop()
                overlay.loading(false)
                // The message shows the HTTP status when there was one, otherwise the player's
                // error text.
                return overlay.message(if (http != null) "Playback stopped: the stream answered HTTP ${http.responseCode}" else "Playback stopped: ${error.message}")
            }
            recoveryPending.element = true
            recovering.element = true
            overlay.loading(true)
            overlay.message("Reconnecting…")
            // Retries with the same source after the delay, but only if this player is still shown
            // and wanted.
            activity.main.postDelayed({
                recoveryPending.element = false
                recovering.element = false
                if (version == activity.generation && wantsPlayback.element) {
                    media.prepare()
                    media.play()
                }
            }, delay)
        }

        /** Saves where the title stopped, unless it is live, changing or no longer shown. */
        fun saveProgress(version: Int, activity: MainActivity, changing: Ref.BooleanRef, media: ExoPlayer, item: JSONObject, live: Boolean, converted: Ref.BooleanRef, offset: Ref.DoubleRef, total: Ref.DoubleRef) {
            if (version != activity.generation || live || changing.element) return
            // Adds the offset for converted streams, so the server always gets the position in the
            // full title.
            val position = media.currentPosition / 1000.0 + if (converted.element) offset.element else 0.0
            // always = true lets the save complete even after leave has moved to another screen.
            activity.call("POST", "/history", JSONObject().put("item", item).put("position", position).put("duration", total.element), always = true) {}
        }

        /** Debounced search: each change replaces the pending submit, which runs 600 ms after the last. */
        fun scheduleSearchSubmit(input: EditText, pending: Ref.ObjectRef<Runnable>) {
            // Cancels the earlier submit, so only the last change in a burst of typing sends a
            // search.
            pending.element?.let(input::removeCallbacks)
            val activity = input.context as MainActivity
            // Does nothing if the field is no longer on screen, so a late submit cannot rebuild a
            // browse screen the user has left.
            pending.element = Runnable { if (input.isAttachedToWindow) activity.submitSearch(input.text.toString()) }
            input.postDelayed(pending.element, 600)
        }
    }
}
