/*
 * Summarizes a library's configuration flag, item total and category summaries.
 */
package com.zensanex.android.data.model

data class VideoLibrary(
    val configured: Boolean,
    val directoryHint: String,
    val total: Int,
    val categories: List<VideoCategorySummary> = emptyList(),
)
