/*
 * Mirrors ExoPlayer events into Compose MutableState holders for playback state, position,
 * duration, playing flag, speed and errors. Most callbacks write one holder, but a state change
 * also refreshes position and duration, and at the end of the media it resets the saved position
 * and clears the stored checkpoint.
 */
package com.zensanex.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class VideoPlayerListener(
    private val exoPlayer: ExoPlayer,
    private val playbackState: MutableState<Int>,
    private val currentPositionMs: MutableState<Long>,
    private val durationMs: MutableState<Long>,
    private val savedPlaybackPositionMs: MutableState<Long>,
    private val currentClearPlaybackCheckpoint: State<(String) -> Unit>,
    private val currentVideoId: State<String>,
    private val isPlaying: MutableState<Boolean>,
    private val savedPlayWhenReady: MutableState<Boolean>,
    private val playbackSpeed: MutableState<Float>,
    private val playerErrorMessage: MutableState<String?>
) : Player.Listener {

    override fun onPlaybackStateChanged(state: Int) {
        playbackState.value = state
        // Position and duration are sampled only on state transitions here, so these holders can
        // lag between transitions.
        currentPositionMs.value = currentPlaybackPosition(exoPlayer)
        durationMs.value = playbackDuration(exoPlayer)
        if (state == Player.STATE_ENDED) {
            // Zeroing the saved position means a later restore from this holder starts at the
            // beginning, not at the end.
            savedPlaybackPositionMs.value = 0L
            // State values are read at call time, picking up the latest callback and id.
            currentClearPlaybackCheckpoint.value(currentVideoId.value)
        }
    }

    override fun onIsPlayingChanged(playing: Boolean) {
        isPlaying.value = playing
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        savedPlayWhenReady.value = playWhenReady
    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
        playbackSpeed.value = playbackParameters.speed
    }

    override fun onPlayerError(error: PlaybackException) {
        // Playing is set false together with the error, so the UI sees a stopped player alongside
        // the message.
        isPlaying.value = false
        // A null or blank localized message falls back to the fixed Spanish text.
        playerErrorMessage.value = error.localizedMessage?.takeIf { it.isNotBlank() }
            ?: "No fue posible reproducir este video."
    }
}
