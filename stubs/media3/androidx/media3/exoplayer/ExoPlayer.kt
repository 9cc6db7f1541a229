// Stand-in for androidx.media3.exoplayer, which no registry here serves: only the members this app
// calls. It decodes nothing: prepare() reads the media URL and, for an HLS playlist, its duration and
// audio and text renditions; the position then follows the clock at the playback speed.
package androidx.media3.exoplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.SurfaceView
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.source.MediaSource
import kotlin.concurrent.thread

open class DefaultRenderersFactory(context: Context) {
    /**
     * Both setters ignore their argument and just return this. Media3's DefaultRenderersFactory
     * uses these settings to choose decoders and extension renderers.
     */
    fun setEnableDecoderFallback(enabled: Boolean) = this
    fun setExtensionRendererMode(mode: Int) = this

    companion object {
        const val EXTENSION_RENDERER_MODE_PREFER = 2
    }
}

class ExoPlayer private constructor() : Player {
    class Builder(context: Context, renderersFactory: DefaultRenderersFactory) {
        /**
         * The context and renderers factory are never used here, unlike Media3, whose player is
         * built from them.
         */
        fun build() = ExoPlayer()
    }

    private val main = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<Player.Listener>()
    private var source: MediaSource? = null
    private var load = 0
    private var base = 0L
    private var since = 0L
    private var speed = 1f
    private var groups = emptyList<TrackGroup>()
    private val ender = Runnable { update { } }

    var playbackState = Player.STATE_IDLE
        private set
    var duration = C.TIME_UNSET
        private set
    var playWhenReady = false
        set(value) = update { field = value }
    var trackSelectionParameters = TrackSelectionParameters.DEFAULT
    val isPlaying get() = playWhenReady && playbackState == Player.STATE_READY
    val currentPosition: Long
        get() {
            val now = if (isPlaying) base + ((SystemClock.uptimeMillis() - since) * speed).toLong() else base
            return if (duration == C.TIME_UNSET) now else now.coerceAtMost(duration)
        }
    val currentTracks: Tracks
        get() = Tracks(groups.map { group ->
            val selected = trackSelectionParameters.overrides[group]?.trackIndex ?: 0
            Tracks.Group(group, if (group.type in trackSelectionParameters.disabledTrackTypes) -1 else selected)
        })

    fun addListener(listener: Player.Listener) { listeners.add(listener) }
    /**
     * An empty body: nothing is ever drawn on the view, whereas Media3 renders the video onto its
     * surface.
     */
    fun setVideoSurfaceView(view: SurfaceView?) {}
    fun setMediaSource(mediaSource: MediaSource) { source = mediaSource }
    fun play() { playWhenReady = true }
    fun pause() { playWhenReady = false }
    fun setPlaybackSpeed(value: Float) = update { speed = value }

    fun seekTo(positionMs: Long) = update {
        base = positionMs.coerceAtLeast(0)
        if (playbackState == Player.STATE_ENDED) playbackState = Player.STATE_READY
    }

    fun prepare() {
        val mediaSource = source ?: return
        val token = ++load
        update { playbackState = Player.STATE_BUFFERING }
        thread(isDaemon = true) {
            val result = runCatching { mediaSource.factory.read(mediaSource.mediaItem.uri) }
            main.post {
                if (token != load) return@post
                val text = result.getOrNull()
                if (text == null || !text.startsWith("#EXTM3U")) {
                    val cause = result.exceptionOrNull()
                    val error = when {
                        cause is HttpDataSource.InvalidResponseCodeException -> PlaybackException("Source error", cause, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS)
                        cause != null -> PlaybackException("Source error", cause, PlaybackException.ERROR_CODE_IO_UNSPECIFIED)
                        else -> PlaybackException("Unsupported container", null, PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED)
                    }
                    update { playbackState = Player.STATE_IDLE }
                    listeners.toList().forEach { it.onPlayerError(error) }
                } else {
                    parse(text)
                    update { playbackState = Player.STATE_READY }
                }
            }
        }
    }

    fun stop() {
        load++
        update { playbackState = Player.STATE_IDLE }
    }

    fun release() {
        stop()
        listeners.clear()
        main.removeCallbacksAndMessages(null)
    }

    private fun parse(text: String) {
        val lines = text.lines()
        duration = if (lines.any { it.startsWith("#EXT-X-ENDLIST") }) {
            (lines.filter { it.startsWith("#EXTINF:") }.sumOf { it.substring(8).substringBefore(',').toDouble() } * 1000).toLong()
        } else C.TIME_UNSET
        val media = lines.filter { it.startsWith("#EXT-X-MEDIA:") }.map { line ->
            Regex("([A-Z-]+)=(\"[^\"]*\"|[^,]*)").findAll(line.substring(13)).associate { it.groupValues[1] to it.groupValues[2].trim('"') }
        }
        groups = listOf("AUDIO" to C.TRACK_TYPE_AUDIO, "SUBTITLES" to C.TRACK_TYPE_TEXT).mapNotNull { (name, type) ->
            media.filter { it["TYPE"] == name }.map { Format(it["NAME"], it["LANGUAGE"], it["CHANNELS"]?.substringBefore('/')?.toIntOrNull() ?: 0) }
                .takeIf { it.isNotEmpty() }?.let { TrackGroup(type, *it.toTypedArray()) }
        }
    }

    // Freezes the position, applies the change, reaches the end when the clock passed it, and tells
    // the listeners what changed.
    private fun update(change: () -> Unit) {
        val wasPlaying = isPlaying
        val oldState = playbackState
        base = currentPosition
        since = SystemClock.uptimeMillis()
        change()
        if (isPlaying && duration != C.TIME_UNSET && base >= duration) playbackState = Player.STATE_ENDED
        main.removeCallbacks(ender)
        if (isPlaying && duration != C.TIME_UNSET) main.postDelayed(ender, ((duration - base) / speed).toLong() + 1)
        if (playbackState != oldState) listeners.toList().forEach { it.onPlaybackStateChanged(playbackState) }
        if (isPlaying != wasPlaying) listeners.toList().forEach { it.onIsPlayingChanged(isPlaying) }
    }
}
