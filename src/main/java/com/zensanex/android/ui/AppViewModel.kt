package com.zensanex.android.ui

import com.zensanex.android.data.model.VideoItem

private const val RESTORE_SESSION_TIMEOUT_MS = 15_000L
private const val LIVE_TV_ALL_GROUP_SLUG = "all"

/**
 * Picks the playback kind to show. The preferred kind wins when its id is present;
 * otherwise the other kind is used if its id is present.
 */
internal fun resolveActivePlaybackKind(
    preferredKind: ActivePlaybackKind?,
    videoId: String?,
    liveTvChannelId: String?,
): ActivePlaybackKind? {
    return when (preferredKind) {
        // A null preference falls through to the same video-first order as VideoOnDemand.
        null,
        ActivePlaybackKind.VideoOnDemand,
        -> when {
            videoId != null -> ActivePlaybackKind.VideoOnDemand
            liveTvChannelId != null -> ActivePlaybackKind.LiveTv
            else -> null
        }

        // LiveTv prefers the channel id and falls back to the video id; null when both are absent.
        ActivePlaybackKind.LiveTv -> when {
            liveTvChannelId != null -> ActivePlaybackKind.LiveTv
            videoId != null -> ActivePlaybackKind.VideoOnDemand
            else -> null
        }
    }
}

// A collection filter only applies once a category is selected.
private fun List<VideoItem>.filterByScope(
    categorySlug: String?,
    collectionSlug: String?,
): List<VideoItem> {
    if (categorySlug == null) {
        return this
    }
    // Without a category the whole list comes back, even when a collection slug is set.
    val categoryVideos = filter { it.categorySlug == categorySlug }
    if (collectionSlug == null) {
        return categoryVideos
    }
    return categoryVideos.filter { it.collectionSlug == collectionSlug }
}
