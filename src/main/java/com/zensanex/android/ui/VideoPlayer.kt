package com.zensanex.android.ui

import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer

// Closer than this to the end counts as finished: the checkpoint is cleared instead of saved.
private const val CHECKPOINT_END_MARGIN_MS = 5_000L

internal fun currentPlaybackPosition(exoPlayer: ExoPlayer): Long = exoPlayer.currentPosition.coerceAtLeast(0L)

internal fun playbackDuration(exoPlayer: ExoPlayer): Long =
    exoPlayer.duration.takeIf { it != C.TIME_UNSET }?.coerceAtLeast(0L) ?: 0L

internal fun persistPlaybackCheckpoint(
    videoId: String,
    positionMs: Long,
    durationMs: Long,
    savePlaybackCheckpoint: (String, Long, Long) -> Unit,
    clearPlaybackCheckpoint: (String) -> Unit,
) {
    when {
        durationMs > 0L && positionMs >= durationMs - CHECKPOINT_END_MARGIN_MS -> clearPlaybackCheckpoint(videoId)
        positionMs > 0L -> savePlaybackCheckpoint(videoId, positionMs, durationMs)
    }
}
