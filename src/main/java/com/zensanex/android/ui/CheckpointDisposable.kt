/*
 * Runs when a Compose disposable effect ends, passing the video's id, the player's position and
 * duration, and the current save and clear callbacks to persistPlaybackCheckpoint.
 */
package com.zensanex.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer
import com.zensanex.android.data.model.VideoItem

internal class CheckpointDisposable(
    private val video: VideoItem,
    private val exoPlayer: ExoPlayer,
    private val currentSavePlaybackCheckpoint: State<(String, Long, Long) -> Unit>,
    private val currentClearPlaybackCheckpoint: State<(String) -> Unit>
) : DisposableEffectResult {

    override fun dispose() {
        persistPlaybackCheckpoint(
            video.id,
            currentPlaybackPosition(exoPlayer),
            playbackDuration(exoPlayer),
            currentSavePlaybackCheckpoint.value,
            currentClearPlaybackCheckpoint.value
        )
    }
}
