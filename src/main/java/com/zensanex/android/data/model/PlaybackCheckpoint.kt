package com.zensanex.android.data.model

data class PlaybackCheckpoint(
    val positionMs: Long,
    val durationMs: Long,
    val updatedAtEpochMs: Long,
)
