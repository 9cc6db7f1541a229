/*
 * Keeps a local SQLite copy of remote catalog listings and serves filtered, sorted, paged views of
 * it. read parses a catalog path, lets ensure download the listing through the caller's fetch
 * function when no unexpired snapshot exists for its key, then queries only the rows of that
 * snapshot's generation. A snapshots row maps a key to the generation currently served and to its
 * expiry time, while titles rows are tagged with their generation. New data is written under a
 * fresh generation before the snapshot is pointed at it. read and clear are synchronized on the
 * instance, and ensure runs only from read.
 */
package com.veltazo.player.tv

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class TvLocalCatalog(file: File) {
    private val db = SQLiteDatabase.openOrCreateDatabase(file, null)

    init {
        db.enableWriteAheadLogging()
        db.execSQL("CREATE TABLE IF NOT EXISTS snapshots (key TEXT PRIMARY KEY,generation TEXT NOT NULL,expires INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE IF NOT EXISTS titles (generation TEXT NOT NULL,ordinal INTEGER NOT NULL,id TEXT NOT NULL,name TEXT NOT NULL,category TEXT NOT NULL,payload TEXT NOT NULL)")
        val hasRating = db.rawQuery("PRAGMA table_info(titles)", null).use { c ->
            var found = false
            while (c.moveToNext()) {
                if (c.getString(1) == "rating") found = true
            }
            found
        }
        // Older databases lack the rating column: add it and backfill it from the stored payloads.
        if (!hasRating) {
            db.execSQL("ALTER TABLE titles ADD COLUMN rating REAL NOT NULL DEFAULT 0")
            db.beginTransaction()
            try {
                db.rawQuery("SELECT rowid,payload FROM titles", null).use { c ->
                    db.compileStatement("UPDATE titles SET rating=? WHERE rowid=?").use { s ->
                        while (c.moveToNext()) {
                            // A payload that fails to parse or has no rating stores 0.
                            val rating = runCatching { JSONObject(c.getString(1)).optDouble("rating", 0.0) }.getOrDefault(0.0)
                            // NaN, infinite, zero and negative ratings all become 0, which the
                            // rating sorts in read treat as unrated.
                            s.bindDouble(1, if (rating.isFinite() && rating > 0) rating else 0.0)
                            s.bindLong(2, c.getLong(0))
                            s.executeUpdateDelete()
                        }
                    }
                }
                db.setTransactionSuccessful()
            } finally { db.endTransaction() }
        }
        // These indexes match the read queries: paging by ordinal, filtering by category, and
        // lookup by id, each within one generation.
        db.execSQL("CREATE INDEX IF NOT EXISTS titles_page ON titles(generation,ordinal)")
        db.execSQL("CREATE INDEX IF NOT EXISTS titles_category ON titles(generation,category,ordinal)")
        db.execSQL("CREATE INDEX IF NOT EXISTS titles_id ON titles(generation,id)")
        // Drops titles whose generation no snapshot refers to, such as rows left behind when an
        // interrupted download's cleanup never ran.
        db.execSQL("DELETE FROM titles WHERE generation NOT IN (SELECT generation FROM snapshots)")
    }

    private fun snapshot(key: String): Pair<String, Long>? =
        db.rawQuery("SELECT generation,expires FROM snapshots WHERE key=?", arrayOf(key)).use {
            if (it.moveToFirst()) it.getString(0) to it.getLong(1) else null
        }

    // Downloads the catalog page by page into a new generation and only then swaps it in;
    // on failure the partial generation is removed.
    private fun ensure(key: String, base: String, fetch: (String) -> JSONObject, progress: ((Int) -> Unit)?) {
        val existing = snapshot(key)
        // A missing snapshot counts as expiry 0, so it always downloads, while an unexpired one
        // returns without fetching.
        if ((existing?.second ?: 0L) > System.currentTimeMillis()) return
        val generation = UUID.randomUUID().toString()
        var fetched = 0
        try {
        while (true) {
            // The offset is the number of rows stored so far, so each request continues where the
            // previous page ended.
            val data = fetch("$base&limit=1000&groups=0&offset=$fetched")
            val items = data.getJSONArray("items")
            val total = data.getInt("total")
            // Without this check, an empty page that arrives before total is reached would repeat
            // the same request forever. The thrown error reaches the cleanup below.
            if (items.length() == 0 && fetched < total) throw IllegalStateException("Catalog changed during download. Please refresh.")
            db.beginTransaction()
            try {
                db.compileStatement("INSERT INTO titles VALUES(?,?,?,?,?,?,?)").use { stmt ->
                    for (i in 0 until items.length()) {
                        val item = items.getJSONObject(i)
                        stmt.bindString(1, generation)
                        // Ordinals continue across pages, keeping the server's order. For example,
                        // the first item of the second 1000-row page gets 1000.
                        stmt.bindLong(2, (fetched + i).toLong())
                        stmt.bindString(3, item.getString("id"))
                        stmt.bindString(4, item.optString("name"))
                        stmt.bindString(5, item.optString("group").ifBlank { "Uncategorised" })
                        stmt.bindString(6, item.toString())
                        val rating = item.optDouble("rating", 0.0)
                        stmt.bindDouble(7, if (rating.isFinite() && rating > 0) rating else 0.0)
                        stmt.executeInsert()
                    }
                }
                db.setTransactionSuccessful()
            } finally { db.endTransaction() }
            fetched += items.length()
            // For example, 2500 of 3000 reports 83, and a total of 0 reports 100.
            progress?.invoke(if (total > 0) (fetched.toLong() * 100 / total).toInt() else 100)
            if (fetched >= total) break
        }
        val previous = snapshot(key)
        db.beginTransaction()
        try {
            // The expiry is 24 hours (86,400,000 ms) after the swap. Replacing the snapshot and
            // deleting the old generation share one transaction, so the key never points at
            // deleted rows.
            db.execSQL("INSERT OR REPLACE INTO snapshots VALUES(?,?,?)", arrayOf<Any>(key, generation, System.currentTimeMillis() + 86_400_000L))
            if (previous != null) db.execSQL("DELETE FROM titles WHERE generation=?", arrayOf(previous.first))
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
        } catch (error: Exception) {
            // Only the rows inserted under the new generation are deleted. Any previous snapshot
            // and its titles stay in use.
            db.execSQL("DELETE FROM titles WHERE generation=?", arrayOf(generation))
            throw error
        }
    }

    @Synchronized fun read(scope: String, path: String, fetch: (String) -> JSONObject, progress: ((Int) -> Unit)? = null): JSONObject {
        val u = Uri.parse(path)
        val provider = u.getQueryParameter("provider").orEmpty()
        val kind = u.getQueryParameter("kind") ?: "live"
        val series = u.getQueryParameter("series").orEmpty()
        // The key includes scope, so the same provider listing is cached separately for each
        // scope.
        ensure(readKey(scope, provider, kind, series), readBase(provider, kind, series), fetch, progress)
        val snapshot = snapshot(readKey(scope, provider, kind, series)) ?: throw IllegalStateException("Catalog unavailable")
        val args = mutableListOf(snapshot.first)
        var where = "generation=?"
        // A filter is added only for a non-empty parameter, and its value is bound as an argument.
        // q matches a case-insensitive substring of the name.
        listOf("group", "q", "item").forEach { key ->
            val value = u.getQueryParameter(key)
            if (!value.isNullOrEmpty()) {
                where += when (key) {
                    "group" -> " AND category=?"
                    "q" -> " AND instr(lower(name),lower(?))>0"
                    else -> " AND id=?"
                }
                args.add(value)
            }
        }
        // total counts all filtered rows, not just the returned page.
        val total = db.rawQuery("SELECT count(*) FROM titles WHERE $where", args.toTypedArray()).use { it.moveToFirst(); it.getInt(0) }
        // A negative offset becomes 0. A limit that is missing or not numeric becomes 200, and any
        // other limit is clamped to 1..200.
        var offset = (u.getQueryParameter("offset")?.toIntOrNull() ?: 0).coerceAtLeast(0)
        val limit = (u.getQueryParameter("limit")?.toIntOrNull() ?: 200).coerceIn(1, 200)
        val order = when (u.getQueryParameter("sort")) {
            "name_desc" -> "name COLLATE NOCASE DESC, ordinal"
            "rating_desc" -> "CASE WHEN rating>0 THEN 0 ELSE 1 END, rating DESC, name COLLATE NOCASE, ordinal"
            "rating_asc" -> "CASE WHEN rating>0 THEN 0 ELSE 1 END, rating ASC, name COLLATE NOCASE, ordinal"
            "name_asc" -> "name COLLATE NOCASE ASC, ordinal"
            else -> "ordinal"
        }
        // around replaces any given offset, but only when the target id is found in the filtered,
        // sorted rows.
        u.getQueryParameter("around")?.let { target ->
            db.rawQuery("SELECT id FROM titles WHERE $where ORDER BY $order", args.toTypedArray()).use {
                // Starts one row before the target's position in the filtered, sorted result:
                // position 57 gives offset 56, position 0 gives 0.
                while (it.moveToNext()) if (it.getString(0) == target) { offset = (it.position - 1).coerceAtLeast(0); break }
            }
        }
        val page = JSONArray()
        db.rawQuery("SELECT payload FROM titles WHERE $where ORDER BY $order LIMIT $limit OFFSET $offset", args.toTypedArray()).use {
            while (it.moveToNext()) page.put(JSONObject(it.getString(0)))
        }
        // For a series listing without a series parameter, an empty page with an item filter is
        // answered straight from the remote catalog. That response is returned as-is, without
        // local groups or totals.
        if (page.length() == 0 && kind == "series" && series.isEmpty()) {
            u.getQueryParameter("item")?.takeIf { it.isNotEmpty() }?.let {
                return fetch("${readBase(provider, kind)}&limit=1&item=${Uri.encode(it)}")
            }
        }
        val groups = JSONArray()
        // Groups cover the whole generation, ignoring filters, and are listed in order of first
        // appearance.
        db.rawQuery("SELECT category FROM titles WHERE generation=? GROUP BY category ORDER BY min(ordinal)", arrayOf(snapshot.first)).use {
            while (it.moveToNext()) groups.put(it.getString(0))
        }
        progress?.invoke(100)
        return JSONObject().put("items", page).put("groups", groups).put("total", total).put("offset", offset).put("expiresAt", snapshot.second)
    }

    /**
     * Series keys get an extra suffix, so they never share a cache entry with another kind.
     */
    private fun readKey(scope: String, provider: String, kind: String, series: String = "") =
        "$scope:$provider:$kind:$series${if (kind == "series") ":season-folders-v1" else ""}"

    private fun readBase(provider: String, kind: String, series: String = "") =
        "/catalog?provider=${Uri.encode(provider)}&kind=$kind${if (series.isNotEmpty()) "&series=${Uri.encode(series)}" else ""}"

    /**
     * Emptying both tables makes the next read download again for every key.
     */
    @Synchronized fun clear() { db.execSQL("DELETE FROM snapshots"); db.execSQL("DELETE FROM titles") }
}
