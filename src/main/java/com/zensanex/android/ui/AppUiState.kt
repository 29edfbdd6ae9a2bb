/*
 * Holds the app's whole screen state as one immutable value and derives read-only views from it:
 * the selected video and live channel, whether each should auto-play, the live channels in the
 * chosen group, and the category, collection and videos in scope for video on demand. Every
 * derived property recomputes from the stored fields on each read. Callers change a selection by
 * copying the state with new ids or slugs. The video scope chains through activeCategory, then
 * activeCollectionSlug, then scopedVideos, so each step inherits the null cases of the one before.
 */
package com.zensanex.android.ui

import com.zensanex.android.data.model.LiveTvChannel
import com.zensanex.android.data.model.LiveTvLibrary
import com.zensanex.android.data.model.UserSession
import com.zensanex.android.data.model.VideoCategorySummary
import com.zensanex.android.data.model.VideoCollectionSummary
import com.zensanex.android.data.model.VideoItem
import com.zensanex.android.data.model.VideoLibrary
import com.zensanex.android.ui.theme.AppThemeMode

data class AppUiState(
    val serverUrl: String = "http://10.0.2.2:3000/",
    val selectedBackgroundId: String = "neon_tunnel",
    val selectedThemeMode: AppThemeMode = AppThemeMode.Dark,
    val isRestoringSession: Boolean = true,
    val isBusy: Boolean = false,
    val session: UserSession? = null,
    val library: VideoLibrary = VideoLibrary(false, "", 0),
    val videos: List<VideoItem> = emptyList(),
    val liveTvLibrary: LiveTvLibrary = LiveTvLibrary(false, "", 0),
    val liveTvChannels: List<LiveTvChannel> = emptyList(),
    val selectedDestination: LibraryDestination = LibraryDestination.Index,
    val selectedCategorySlug: String? = null,
    val selectedCollectionSlugByCategory: Map<String, String> = emptyMap(),
    val selectedVideoId: String? = null,
    val selectedVideoPresentationMode: PlayerPresentationMode = PlayerPresentationMode.Natural,
    val activePlaybackKind: ActivePlaybackKind? = null,
    val autoPlayRequestVideoId: String? = null,
    val autoPlayRequestVersion: Long = 0L,
    val selectedLiveTvGroupSlug: String = "all",
    val selectedLiveTvChannelId: String? = null,
    val autoPlayLiveTvRequestChannelId: String? = null,
    val autoPlayLiveTvRequestVersion: Long = 0L,
    val errorMessage: String? = null,
    val infoMessage: String? = null
) {
    val selectedVideo: VideoItem?
        get() = videos.firstOrNull { it.id == selectedVideoId }

    /**
     * True only when a video is selected and its id equals the pending auto-play request id; a
     * null selection never counts, even when the request id is also null.
     */
    val shouldAutoPlaySelectedVideo: Boolean
        get() = selectedVideoId != null && selectedVideoId == autoPlayRequestVideoId

    val selectedLiveTvChannel: LiveTvChannel?
        get() = liveTvChannels.firstOrNull { it.id == selectedLiveTvChannelId }

    val shouldAutoPlaySelectedLiveTvChannel: Boolean
        get() = selectedLiveTvChannelId != null && selectedLiveTvChannelId == autoPlayLiveTvRequestChannelId

    /**
     * The slug "all" returns every channel unfiltered; any other slug keeps only channels listing
     * it among their memberships.
     */
    val filteredLiveTvChannels: List<LiveTvChannel>
        get() = if (selectedLiveTvGroupSlug == "all") {
            liveTvChannels
        } else {
            liveTvChannels.filter { channel ->
                val memberships = channel.groupSlugs.ifEmpty { listOf(channel.groupSlug) }
                memberships.contains(selectedLiveTvGroupSlug)
            }
        }

    /**
     * Null unless the destination is VideoOnDemand, a category slug is set, and library.categories
     * contains that slug.
     */
    val activeCategory: VideoCategorySummary?
        get() = selectedCategorySlug
            ?.takeIf { selectedDestination == LibraryDestination.VideoOnDemand }
            ?.let { slug -> library.categories.firstOrNull { it.slug == slug } }

    val activeCollectionSlug: String?
        get() {
            val category = activeCategory ?: return null
            if (category.collections.isEmpty()) {
                return null
            }

            // The remembered slug counts only if it still names one of the category's collections;
            // a stale or missing slug yields null, not the first collection.
            val remembered = selectedCollectionSlugByCategory[category.slug]
            return remembered?.takeIf { candidate -> category.collections.any { collection -> collection.slug == candidate } }
        }

    val activeCollection: VideoCollectionSummary?
        get() = activeCategory
            ?.let { category ->
                val collectionSlug = activeCollectionSlug ?: return null
                category.collections.firstOrNull { collection ->
                    collection.slug == collectionSlug
                }
            }

    val scopedVideos: List<VideoItem>
        get() {
            val category = activeCategory ?: return emptyList()
            val byCategory = videos.filter { it.categorySlug == category.slug }
            if (category.collections.isEmpty()) {
                return byCategory
            }

            // A category with collections but no valid remembered collection shows no videos; a
            // category without collections shows all its videos.
            val collectionSlug = activeCollectionSlug ?: return emptyList()
            return byCategory.filter { video -> video.collectionSlug == collectionSlug }
        }
}
