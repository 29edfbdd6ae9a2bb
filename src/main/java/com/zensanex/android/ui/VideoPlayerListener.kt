package com.zensanex.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * Mirrors ExoPlayer callbacks into Compose state so the UI recomposes on playback changes.
 */
internal class VideoPlayerListener(
 private val exoPlayer: ExoPlayer,
 private val playbackStateDelegate: MutableState<Int>,
 private val currentPositionMsDelegate: MutableState<Long>,
 private val durationMsDelegate: MutableState<Long>,
 private val savedPlaybackPositionMsDelegate: MutableState<Long>,
 private val currentClearPlaybackCheckpointDelegate: State<(String) -> Unit>,
 private val currentVideoIdDelegate: State<String>,
 private val isPlayingDelegate: MutableState<Boolean>,
 private val savedPlayWhenReadyDelegate: MutableState<Boolean>,
 private val playbackSpeedDelegate: MutableState<Float>,
 private val playerErrorMessageDelegate: MutableState<String?>
) : Player.Listener {

 override fun onPlaybackStateChanged(state: Int) {
 playbackStateDelegate.value = state
 currentPositionMsDelegate.value = currentPlaybackPosition(exoPlayer)
 durationMsDelegate.value = playbackDuration(exoPlayer)
 // Finished playback resets the saved position to 0 and clears the checkpoint, so reopening starts
 // over.
 if (state == Player.STATE_ENDED) {
 savedPlaybackPositionMsDelegate.value = 0L
 // Delegate values are read at call time, picking up the latest callback and id.
 currentClearPlaybackCheckpointDelegate.value(currentVideoIdDelegate.value)
 }
 }

 override fun onIsPlayingChanged(playing: Boolean) {
 isPlayingDelegate.value = playing
 }

 override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
 savedPlayWhenReadyDelegate.value = playWhenReady
 }

 override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
 playbackSpeedDelegate.value = playbackParameters.speed
 }

 override fun onPlayerError(error: PlaybackException) {
 isPlayingDelegate.value = false
 // Null or blank messages fall back to fixed text, so an error never shows empty.
 playerErrorMessageDelegate.value = error.localizedMessage?.takeIf { it.isNotBlank() }
 ?: "No fue posible reproducir este video."
 }
}
