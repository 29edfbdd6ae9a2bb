/*
 * Pairs a load flag with an optional checkpoint, so "loaded, none found" differs from "not loaded
 * yet".
 */
package com.zensanex.android.ui

import com.zensanex.android.data.model.PlaybackCheckpoint

internal data class PlaybackCheckpointLoadState(
    val isLoaded: Boolean,
    val checkpoint: PlaybackCheckpoint?,
)
