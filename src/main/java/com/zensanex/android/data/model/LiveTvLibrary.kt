package com.zensanex.android.data.model

data class LiveTvLibrary(
    val configured: Boolean,
    val playlistHint: String,
    val total: Int,
    val groups: List<LiveTvGroupSummary> = emptyList(),
)
