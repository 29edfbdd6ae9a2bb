/*
 * Holds one video's metadata and derives display titles and an absolute play URL from it, using
 * only the constructor fields.
 */
package com.zensanex.android.data.model

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

data class VideoItem(
    val id: String,
    val relativePath: String,
    val title: String,
    val displayTitle: String,
    val fileName: String,
    val categorySlug: String,
    val categoryLabel: String,
    val collectionSlug: String?,
    val collectionLabel: String?,
    val episodeNumber: Int?,
    val extension: String,
    val sizeBytes: Long,
    val modifiedAt: String,
    val durationLabel: String,
    val resolutionLabel: String,
    val streamMode: String,
    val posterUrl: String,
    val playUrl: String,
) {
    val listTitle: String
        get() = displayTitle.ifBlank { title.ifBlank { "Video" } }

    val groupLabel: String
        get() = collectionLabel?.takeIf { it.isNotBlank() } ?: categoryLabel

    /**
     * Prefixes a non-blank collection label, so "Season 1" and "Pilot" give "Season 1 · Pilot".
     */
    val playerTitle: String
        get() = collectionLabel
            ?.takeIf { it.isNotBlank() }
            ?.let { "$it · $listTitle" }
            ?: listTitle

    fun resolvedPlayUrl(baseUrl: String): String {
        val normalizedBase = baseUrl.trim().trimEnd('/')
        val normalizedPath = playUrl.trim().removePrefix("/")
        val joined = "$normalizedBase/$normalizedPath"
        // When the joined text is not a valid HTTP URL, the untrimmed base is returned.
        return joined.toHttpUrlOrNull()?.toString() ?: baseUrl
    }
}
