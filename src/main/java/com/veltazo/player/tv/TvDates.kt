/*
 * Parses offset timestamps, with or without milliseconds, to epoch millis and formats them for
 * display.
 */
package com.veltazo.player.tv

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object TvDates {
    /**
     * Each pattern is tried strictly in turn, and a failure yields 0, which display shows as "Not
     * supplied".
     */
    fun timestamp(value: String): Long = listOf("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX")
        .firstNotNullOfOrNull { pattern ->
            runCatching { SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }.parse(value)?.time ?: 0L }.getOrNull()
        } ?: 0L

    fun display(value: String) = timestamp(value).takeIf { it > 0 }
        ?.let { SimpleDateFormat("dd MMM yyyy, h:mm a", Locale.US).format(Date(it)) } ?: "Not supplied"
}
