/*
 * Turns an audio track's title, language code, zero-based position and channel count into a short
 * label joined with " · ", for example "German · Commentary · 5.1". The language comes from a
 * fixed code table, then the JVM locale data, then words in the title, and a numbered name is used
 * when none match. At most one role tag and one channel layout are added after it. The object
 * holds only the read-only table.
 */
package com.veltazo.player.tv

import java.util.Locale

internal object TvAudioLabel {
    /**
     * All keys are lowercase because lookups lowercase their input first. Both two- and
     * three-letter codes map to the same name.
     */
    private val languages = mapOf(
        "en" to "English", "eng" to "English",
        "hi" to "Hindi", "hin" to "Hindi",
        "ur" to "Urdu", "urd" to "Urdu",
        "ar" to "Arabic", "ara" to "Arabic",
        "de" to "German", "deu" to "German", "ger" to "German", "deutsch" to "German",
        "fr" to "French", "fra" to "French", "fre" to "French",
        "es" to "Spanish", "spa" to "Spanish",
        "it" to "Italian", "ita" to "Italian",
        "pt" to "Portuguese", "por" to "Portuguese",
        "tr" to "Turkish", "tur" to "Turkish",
        "ru" to "Russian", "rus" to "Russian",
        "ta" to "Tamil", "tam" to "Tamil",
        "te" to "Telugu", "tel" to "Telugu",
        "pa" to "Punjabi", "pan" to "Punjabi",
        "bn" to "Bengali", "ben" to "Bengali",
        "sv" to "Swedish", "swe" to "Swedish",
        "ja" to "Japanese", "jpn" to "Japanese",
        "ko" to "Korean", "kor" to "Korean",
        "zh" to "Chinese", "zho" to "Chinese", "chi" to "Chinese",
        "nl" to "Dutch", "nld" to "Dutch", "dut" to "Dutch",
        "pl" to "Polish", "pol" to "Polish",
        "ml" to "Malayalam", "mal" to "Malayalam",
        "kn" to "Kannada", "kan" to "Kannada",
        "mr" to "Marathi", "mar" to "Marathi",
        "fa" to "Persian", "fas" to "Persian", "per" to "Persian",
        "th" to "Thai", "tha" to "Thai",
        "vi" to "Vietnamese", "vie" to "Vietnamese",
        "id" to "Indonesian", "ind" to "Indonesian"
    )

    /**
     * With no language found, index 2 gives "Audio 3". The default channels of 0 matches no count
     * case, so the layout then comes from the title.
     */
    fun format(title: String?, code: String?, index: Int, channels: Int = 0): String {
        val normalizedCode = code.orEmpty().trim().lowercase()
        val searchableTitle = title.orEmpty().lowercase()
        // Splitting on runs of non-letters turns "eng 5.1 stereo" into "eng" and "stereo". Letters
        // outside a–z act as separators.
        val words = searchableTitle.split(Regex("[^a-z]+"))
        // Language: exact code, base code, system locale name, then words in the title
        val language = languages[normalizedCode]
            ?: languages[normalizedCode.substringBefore('-').substringBefore('_')]
            ?: normalizedCode.takeIf { it.matches(Regex("[a-z]{2,3}(-[a-z0-9]+)*")) && it !in setOf("und", "unk") }
                ?.let { Locale.forLanguageTag(it).getDisplayLanguage(Locale.ENGLISH) }
                ?.takeIf { it.isNotBlank() && it != normalizedCode }
            ?: words.firstNotNullOfOrNull { word ->
                languages[word] ?: languages.values.firstOrNull { it.lowercase() == word }
            }
        val parts = mutableListOf(language ?: "Audio ${index + 1}")
        when {
            // Only one tag is added, and commentary takes precedence over audio description.
            title.orEmpty().contains("commentary", true) -> parts.add("Commentary")
            // \bAD\b matches the standalone word, as in "English AD", ignoring case.
            title.orEmpty().contains(Regex("audio[ ._-]*description|descriptive|\\bAD\\b", RegexOption.IGNORE_CASE)) -> parts.add("Audio description")
        }
        val layout = when {
            // A known channel count beats the title, so 6 channels with a title saying "7.1"
            // yields "5.1". Counts such as 4 fall through to the title checks.
            channels == 8 -> "7.1"
            channels == 6 -> "5.1"
            channels == 2 -> "Stereo"
            channels == 1 -> "Mono"
            // Matches "7.1" or "7 1". It is checked before 5.1, so a title naming both reports
            // 7.1.
            title.orEmpty().contains(Regex("7[ .]1")) -> "7.1"
            title.orEmpty().contains(Regex("5[ .]1")) -> "5.1"
            title.orEmpty().contains("stereo", ignoreCase = true) -> "Stereo"
            title.orEmpty().contains("mono", ignoreCase = true) -> "Mono"
            else -> null
        }
        layout?.let(parts::add)
        return parts.joinToString(" · ")
    }
}
