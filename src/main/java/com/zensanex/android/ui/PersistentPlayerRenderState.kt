/*
 * Bundles what the player needs to render one video: its base URL, autoplay settings and whether
 * details show expanded.
 */
package com.zensanex.android.ui

import com.zensanex.android.data.model.VideoItem

internal data class PersistentPlayerRenderState(
    val video: VideoItem,
    val baseUrl: String,
    val autoPlayOnOpen: Boolean,
    val autoPlayRequestVersion: Long,
    val showExpandedDetails: Boolean,
)
