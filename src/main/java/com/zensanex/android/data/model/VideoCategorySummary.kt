/*
 * Summarizes a video category: slug, label, counts and its nested collection summaries.
 */
package com.zensanex.android.data.model

data class VideoCategorySummary(
    val slug: String,
    val label: String,
    val total: Int,
    val directCount: Int,
    val collections: List<VideoCollectionSummary>
)
