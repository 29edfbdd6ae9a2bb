/*
 * Inputs for rendering a live TV player: channel, server URL, auto-play request and header
 * visibility.
 */
package com.zensanex.android.ui

import com.zensanex.android.data.model.LiveTvChannel

internal data class PersistentLiveTvPlayerRenderState(
    val channel: LiveTvChannel,
    val baseUrl: String,
    val autoPlayOnOpen: Boolean,
    val autoPlayRequestVersion: Long,
    val showHeader: Boolean,
)
