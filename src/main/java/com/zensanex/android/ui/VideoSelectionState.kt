/*
 * Holds the selected category and video, plus a collection slug remembered per category slug.
 */
package com.zensanex.android.ui

internal data class VideoSelectionState(
    val categorySlug: String?,
    val collectionSlugByCategory: Map<String, String>,
    val videoId: String?,
)
