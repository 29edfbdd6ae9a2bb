package com.zensanex.android.data.model

data class LiveTvGroupSummary(
    val slug: String,
    val label: String,
    val total: Int,
)
