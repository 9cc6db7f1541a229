// Stand-in for the app's account server, which can't be had here: accounts, playlists (M3U or
// Xtream, read at once), the catalog, playback, history, My list and the cast queue, in memory. It
// has no billing (it answers unpaid: /me has no subscription) and no stream converter.
package com.veltazo.player.tv.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class AccountServer(port: Int = 0) {
    class Account(val email: String, val password: String) {
        val providers = mutableListOf<JSONObject>()
        val history = mutableListOf<JSONObject>()
        val favorites = mutableListOf<JSONObject>()
        val casts = ArrayDeque<JSONObject>()
        val castResults = mutableMapOf<String, String>()
    }

    private class Failure(val code: Int, message: String) : Exception(message)

    val accounts = mutableMapOf<String, Account>()
    private val tokens = mutableMapOf<String, Account>()
    private val titles = mutableMapOf<String, List<JSONObject>>()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val address get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/") { exchange -> answer(exchange) }
        http.start()
    }

    fun stop() = http.stop(0)

    private fun answer(exchange: HttpExchange) {
        val (code, body) = try {
            synchronized(this) { 200 to route(exchange) }
        } catch (e: Failure) {
            e.code to JSONObject().put("error", e.message)
        } catch (e: Exception) {
            500 to JSONObject().put("error", e.message ?: e.javaClass.simpleName)
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): JSONObject {
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val text = exchange.requestBody.readBytes().decodeToString()
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        val call = exchange.requestMethod + " " + exchange.requestURI.path
        if (call == "POST /login") return login(body.optString("email").trim(), body.optString("password"))
        val account by lazy {
            tokens[exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")] ?: throw Failure(401, "Please sign in again")
        }
        val item = body.optJSONObject("item")
        return when (call) {
            "GET /me" -> JSONObject()
                .put("user", JSONObject().put("name", account.email.substringBefore('@')).put("email", account.email))
                .put("providers", JSONArray(account.providers.map(::shown)))
                .put("serverTime", System.currentTimeMillis())
            "POST /providers" -> addProvider(account, body)
            "GET /catalog" -> catalog(account, query)
            "GET /play" -> {
                val title = find(account, query["provider"], query["id"])
                if (query["convert"] == "1") throw Failure(501, "This stream can't be converted here")
                JSONObject().put("url", title.getString("url"))
                    .put("position", account.history.firstOrNull { it.optString("id") == title.getString("id") }?.optDouble("position") ?: 0.0)
            }
            "GET /history" -> JSONObject().put("items", JSONArray(account.history))
            "POST /history" -> {
                account.history.removeAll { it.optString("id") == item!!.optString("id") }
                account.history.add(0, JSONObject(item!!.toString()).put("position", body.optDouble("position", 0.0)).put("duration", body.optDouble("duration", 0.0)))
                JSONObject()
            }
            "DELETE /history" -> JSONObject().put("removed", account.history.removeAll { it.optString("id") == query["id"] })
            "GET /favorites" -> JSONObject().put("items", JSONArray(account.favorites))
            "POST /favorites" -> {
                val removed = account.favorites.removeAll { it.optString("id") == item!!.optString("id") }
                if (!removed) account.favorites.add(0, item!!)
                JSONObject().put("favorite", !removed)
            }
            "POST /cast" -> JSONObject().also { account.casts.addLast(JSONObject(body, arrayOf("provider", "kind", "id"))) }
            "GET /cast" -> account.casts.removeFirstOrNull() ?: JSONObject()
            "POST /cast/result" -> JSONObject().also { account.castResults[body.getString("id")] = body.getString("status") }
            "GET /cast/result" -> JSONObject().put("status", account.castResults[query["id"]])
            else -> throw Failure(404, "Not found")
        }
    }

    private fun login(email: String, password: String): JSONObject {
        if (email.isEmpty() || password.isEmpty()) throw Failure(400, "Enter your email and password")
        val account = accounts.getOrPut(email.lowercase()) { Account(email, hash(password)) }
        if (account.password != hash(password)) throw Failure(401, "Wrong email or password")
        return JSONObject().put("token", UUID.randomUUID().toString().also { tokens[it] = account })
    }

    private fun addProvider(account: Account, body: JSONObject): JSONObject {
        val type = body.optString("type")
        val url = body.optString("url").trim()
        if (type !in setOf("xtream", "m3u") || url.isEmpty()) throw Failure(400, "Choose a type and enter the playlist URL")
        val provider = JSONObject().put("id", UUID.randomUUID().toString().take(8)).put("type", type)
            .put("name", body.optString("name").ifBlank { runCatching { URL(url).host }.getOrNull().orEmpty().ifBlank { "Playlist" } })
            .put("url", url).put("username", body.optString("username")).put("password", body.optString("password"))
        titles[provider.getString("id")] = read(provider)
        account.providers.add(provider)
        return shown(provider)
    }

    /** A provider as the app sees it: without its password. */
    private fun shown(provider: JSONObject) = JSONObject(provider, arrayOf("id", "name", "type", "url", "username"))

    private fun provider(account: Account, id: String?) = account.providers.firstOrNull { it.getString("id") == id }
        ?: throw Failure(404, "Unknown playlist")

    private fun find(account: Account, provider: String?, id: String?) =
        titles[provider(account, provider).getString("id")].orEmpty().firstOrNull { it.getString("id") == id }
            ?: throw Failure(404, "Title not found")

    private fun catalog(account: Account, query: Map<String, String>): JSONObject {
        val provider = provider(account, query["provider"])
        val id = provider.getString("id")
        if (query["offset"].orEmpty().ifEmpty { "0" } == "0" && query["item"] == null) titles[id] = read(provider)
        val all = titles[id].orEmpty()
        val list = when {
            query["item"] != null -> all.filter { it.getString("id") == query["item"] }
            query["series"] != null -> all.filter { it.optString("series") == query["series"] && it.getString("kind") == "episode" }
            else -> all.filter { it.getString("kind") == query["kind"] }
        }
        val offset = query["offset"]?.toIntOrNull() ?: 0
        val limit = query["limit"]?.toIntOrNull() ?: 200
        return JSONObject().put("items", JSONArray(list.drop(offset).take(limit))).put("total", list.size)
    }

    /** Reads the provider's M3U playlist into titles; episodes named "<Show> S1E2" make one series title per show. */
    private fun read(provider: JSONObject): List<JSONObject> {
        val source = if (provider.getString("type") == "xtream") {
            fun enc(key: String) = URLEncoder.encode(provider.optString(key), "UTF-8")
            "${provider.getString("url").trimEnd('/')}/get.php?username=${enc("username")}&password=${enc("password")}&type=m3u_plus&output=ts"
        } else provider.getString("url")
        val lines = try {
            URL(source).readText().lines().map { it.trim() }
        } catch (e: Exception) {
            throw Failure(400, "Could not load the playlist: ${e.message ?: e.javaClass.simpleName}")
        }
        if (lines.firstOrNull()?.startsWith("#EXTM3U") != true) throw Failure(400, "Could not load the playlist: it is not an M3U playlist")
        val result = mutableListOf<JSONObject>()
        val shows = mutableSetOf<String>()
        val attribute = Regex("([A-Za-z0-9_-]+)=\"([^\"]*)\"")
        var info: String? = null
        for (line in lines) {
            if (line.startsWith("#EXTINF")) info = line
            if (line.isEmpty() || line.startsWith("#") || info == null) continue
            val attributes = attribute.findAll(info).associate { it.groupValues[1] to it.groupValues[2] }
            val title = JSONObject(attributes).put("id", hash(line).take(16)).put("url", line)
                .put("name", info.replace(attribute, "").substringAfter(',').trim())
                .put("group", attributes["group-title"].orEmpty()).put("logo", attributes["tvg-logo"].orEmpty())
                .put("provider", provider.getString("id"))
                .put("kind", if ("/movie/" in line) "movies" else if ("/series/" in line) "episode" else "live")
            attributes["rating"]?.toDoubleOrNull()?.let { title.put("rating", it) }
            if (title.getString("kind") == "episode") {
                val name = title.getString("name")
                val match = Regex("^(.*?)\\s*S(\\d+)\\s*E(\\d+)", RegexOption.IGNORE_CASE).find(name)
                val show = match?.groupValues?.get(1)?.trim()?.ifEmpty { null } ?: name
                val series = "s" + hash(show).take(16)
                if (shows.add(series)) result.add(JSONObject().put("id", series).put("name", show).put("group", title.getString("group"))
                    .put("logo", title.getString("logo")).put("provider", provider.getString("id")).put("kind", "series"))
                title.put("series", series).put("group", "Season ${match?.groupValues?.get(2)?.toInt() ?: 1}")
            }
            result.add(title)
            info = null
        }
        return result
    }

    private fun hash(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
