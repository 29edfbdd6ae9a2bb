/*
 * Describes one video collection: slug, label, total count and poster URL.
 */
package com.zensanex.android.data.model

data class VideoCollectionSummary(
    val slug: String,
    val label: String,
    val total: Int,
    val posterUrl: String
)
