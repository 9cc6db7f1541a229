// Stand-in for androidx.media3.common, which no registry here serves: only the members this app calls.
package androidx.media3.common

object C {
    const val TIME_UNSET = Long.MIN_VALUE + 1
    const val TRACK_TYPE_AUDIO = 1
    const val TRACK_TYPE_TEXT = 3
}

class MediaItem private constructor(val uri: String) {
    companion object {
        @JvmStatic fun fromUri(uri: String) = MediaItem(uri)
    }
}

open class PlaybackException(message: String?, cause: Throwable?, val errorCode: Int) : Exception(message, cause) {
    companion object {
        const val ERROR_CODE_IO_BAD_HTTP_STATUS = 2004
        const val ERROR_CODE_IO_UNSPECIFIED = 2000
        const val ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED = 3003
    }
}

class Format(@JvmField val label: String?, @JvmField val language: String?, @JvmField val channelCount: Int)

class TrackGroup(val type: Int, vararg formats: Format) {
    internal val formats = formats.toList()
}

class Tracks(val groups: List<Group>) {
    class Group(val mediaTrackGroup: TrackGroup, private val selected: Int) {
        @JvmField val length = mediaTrackGroup.formats.size
        val type get() = mediaTrackGroup.type
        fun getTrackFormat(index: Int) = mediaTrackGroup.formats[index]
        /**
         * Here exactly one index counts as selected, or none when selected is -1. Media3's
         * Tracks.Group instead keeps a separate selected flag for each track.
         */
        fun isTrackSelected(index: Int) = index == selected
    }
}

class TrackSelectionOverride(val mediaTrackGroup: TrackGroup, val trackIndex: Int)

class TrackSelectionParameters private constructor(
    internal val overrides: Map<TrackGroup, TrackSelectionOverride>,
    internal val disabledTrackTypes: Set<Int>
) {
    fun buildUpon() = Builder(overrides.toMutableMap(), disabledTrackTypes.toMutableSet())

    class Builder internal constructor(
        private val overrides: MutableMap<TrackGroup, TrackSelectionOverride>,
        private val disabled: MutableSet<Int>
    ) {
        fun setOverrideForType(override: TrackSelectionOverride) = apply {
            overrides.keys.removeAll { it.type == override.mediaTrackGroup.type }
            overrides[override.mediaTrackGroup] = override
        }
        fun setTrackTypeDisabled(type: Int, disabled: Boolean) = apply { if (disabled) this.disabled.add(type) else this.disabled.remove(type) }
        fun build() = TrackSelectionParameters(overrides.toMap(), disabled.toSet())
    }

    companion object {
        internal val DEFAULT = TrackSelectionParameters(emptyMap(), emptySet())
    }
}

interface Player {
    interface Listener {
        fun onIsPlayingChanged(isPlaying: Boolean) {}
        fun onPlayerError(error: PlaybackException) {}
        fun onPlaybackStateChanged(state: Int) {}
    }

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
    }
}
