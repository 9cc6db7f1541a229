/*
 * Routes ExoPlayer callbacks for one playback session into MainActivity. The Ref cells are shared
 * with the code that built this listener, so flags such as changing and recoveryPending are seen
 * the same way by all of them. Errors go straight to recoverStream with the full session state.
 * The other callbacks act only while version still equals activity.generation, so a listener left
 * over from an earlier session does nothing.
 */
package com.veltazo.player.tv

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import kotlin.jvm.internal.Ref
import org.json.JSONObject

// Reacts to player events for the playback session identified by version.
class MainActivityPlayerListener(
    private val version: Int,
    private val activity: MainActivity,
    private val item: JSONObject,
    private val wantsPlayback: Ref.BooleanRef,
    private val recoveryPending: Ref.BooleanRef,
    private val recovering: Ref.BooleanRef,
    private val recoveryBudget: TvPlaybackRecovery,
    private val converted: Ref.BooleanRef,
    private val compatibilityAttempted: Ref.BooleanRef,
    private val overlayRef: Ref.ObjectRef<TvPlaybackOverlay>,
    private val live: Boolean,
    private val offset: Ref.DoubleRef,
    private val media: ExoPlayer,
    private val changing: Ref.BooleanRef,
    private val factory: DefaultHttpDataSource.Factory,
    private val total: Ref.DoubleRef
) : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // Reports cast success only if this session is current and the pending cast id equals
            // this item's id.
            if (
                isPlaying && version == activity.generation &&
                activity.incomingCastItem == item.optString("id")
            ) {
                activity.castResult("playing")
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            MainActivity.recoverStream(version, activity, wantsPlayback, recoveryPending, recovering, recoveryBudget, converted, compatibilityAttempted, overlayRef, live, item, offset, media, changing, factory, total, error)
        }

        override fun onPlaybackStateChanged(state: Int) {
            if (version != activity.generation) return
            if (state == Player.STATE_READY) {
                changing.element = false
                overlayRef.element!!.clearMessage()
            }
            // The loading indicator stays on during buffering and also while a recovery is
            // pending, whatever the player state.
            overlayRef.element!!.loading(state == Player.STATE_BUFFERING || recoveryPending.element)
            if (state == Player.STATE_ENDED) {
                // Progress is saved before the overlay shows the end of the stream.
                MainActivity.saveProgress(version, activity, changing, media, item, live, converted, offset, total)
                overlayRef.element!!.streamEnded()
            }
        }
    }
