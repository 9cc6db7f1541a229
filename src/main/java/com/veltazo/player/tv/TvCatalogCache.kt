/*
 * Caches text under string keys with an expiry time, in a small in-memory map backed by encrypted
 * files in one directory. put stores the entry in memory, then writes "<expiry>\n<text>" through
 * encrypt to a temporary file that is renamed onto the hashed name. get tries memory through peek
 * and falls back to decrypting that file. Expired, oversized or unreadable entries are dropped
 * when they are met, and the public methods synchronize on the instance.
 */
package com.veltazo.player.tv

import java.io.File
import java.security.MessageDigest

class TvCatalogCache(
    private val directory: File,
    private val encrypt: (ByteArray) -> ByteArray,
    private val decrypt: (ByteArray) -> ByteArray,
    private val now: () -> Long = System::currentTimeMillis,
) {
    private val memory = LinkedHashMap<String, Entry>()
    private data class Entry(val expires: Long, val text: String)

    // Files are named by the hex SHA-256 of the key.
    private fun filename(key: String) = MessageDigest.getInstance("SHA-256").digest(key.toByteArray())
        .joinToString("") { "%02x".format(it) } + ".cache"

    @Synchronized
    fun peek(key: String): String? {
        val e = memory[key] ?: return null
        // An entry that expires exactly now counts as expired and is evicted on this read.
        if (e.expires <= now()) { memory.remove(key); return null }
        return e.text
    }

    @Synchronized
    fun get(key: String): String? {
        // Memory is checked first, so the disk is read only on a miss or an expired entry.
        peek(key)?.let { return it }
        val file = File(directory, filename(key))
        return try {
            // Files over 2 MiB (2097152 bytes) are deleted without being read.
            if (!file.isFile) null
            else if (file.length() > 2097152L) { file.delete(); null }
            else {
                // Stored layout: "<expiry millis>\n<text>"
                val plain = String(decrypt(file.readBytes()), Charsets.UTF_8)
                val newline = plain.indexOf('\n')
                // With no newline, indexOf returns -1 and substring throws, so the catch deletes
                // the file.
                val expires = plain.substring(0, newline).toLong()
                if (expires <= now()) { file.delete(); null }
                else plain.substring(newline + 1).also { remember(key, Entry(expires, it)) }
            }
        } catch (e: Exception) { file.delete(); null }
    }

    // Keeps at most 24 entries in memory, dropping the oldest first.
    private fun remember(key: String, entry: Entry) {
        // Removing the key first moves a re-put key to the end of the insertion order, so it is
        // evicted last.
        memory.remove(key)
        while (memory.size >= 24) memory.remove(memory.keys.first())
        memory[key] = entry
    }

    @Synchronized
    fun put(key: String, text: String, expires: Long) {
        // Expiry is capped at one day ahead, so now plus three days becomes now plus 86400000; a
        // past expiry stores nothing.
        val boundedExpires = minOf(expires, now() + 86400000L)
        if (boundedExpires <= now()) return
        remember(key, Entry(boundedExpires, text))
        // Disk errors are swallowed, and the memory entry stays in place.
        try {
            directory.mkdirs()
            val encrypted = encrypt("$boundedExpires\n$text".toByteArray(Charsets.UTF_8))
            val file = File(directory, filename(key))
            if (encrypted.size > 2097152) { file.delete(); return }
            val temporary = File(directory, "${file.name}.tmp").also { it.writeBytes(encrypted) }
            // If the rename onto an existing file fails, the old file is deleted and the rename is
            // retried.
            if (!temporary.renameTo(file)) { file.delete(); temporary.renameTo(file) }
            // Trim the oldest cache files until total size and count are within bounds.
            val files = directory.listFiles { item -> item.extension == "cache" }?.sortedBy { it.lastModified() }.orEmpty()
            var bytes = files.sumOf { it.length() }; var count = files.size
            for (old in files) {
                // The oldest-modified files are removed first, until at most 20 MiB and 256 files
                // remain.
                if (bytes <= 20971520L && count <= 256) break
                bytes -= old.length(); count--; old.delete()
            }
        } catch (e: Exception) {}
    }

    @Synchronized
    fun clear() {
        memory.clear()
        // Leftover .tmp files are removed along with the cache files.
        directory.listFiles { it.extension in listOf("cache", "tmp") }?.forEach { it.delete() }
    }
}
