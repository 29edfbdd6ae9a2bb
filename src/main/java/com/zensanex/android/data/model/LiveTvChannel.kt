package com.zensanex.android.data.model

data class LiveTvChannel(
    val id: String,
    val name: String,
    val sourceId: String?,
    val logoUrl: String?,
    val groupSlug: String,
    val groupLabel: String,
    val groupSlugs: List<String>,
    val groupLabels: List<String>,
    val streamKind: String,
    val playUrl: String,
)
