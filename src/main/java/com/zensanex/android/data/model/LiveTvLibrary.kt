package com.zensanex.android.data.model

data class LiveTvLibrary(
    val subscriptionActive: Boolean,
    val message: String,
    val total: Int,
    val groups: List<LiveTvGroupSummary> = emptyList(),
)
