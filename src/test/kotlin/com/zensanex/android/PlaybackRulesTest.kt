package com.zensanex.android

import com.zensanex.android.data.model.VideoCategorySummary
import com.zensanex.android.data.model.VideoCollectionSummary
import com.zensanex.android.data.model.VideoItem
import com.zensanex.android.data.model.VideoLibrary
import com.zensanex.android.ui.ActivePlaybackKind
import com.zensanex.android.ui.AppUiState
import com.zensanex.android.ui.LibraryDestination
import com.zensanex.android.ui.persistPlaybackCheckpoint
import com.zensanex.android.ui.resolveActivePlaybackKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PlaybackRulesTest {
    @Test
    fun thePreferredPlaybackKindWinsOnlyWhileItsSelectionExists() {
        assertEquals(ActivePlaybackKind.LiveTv, resolveActivePlaybackKind(ActivePlaybackKind.LiveTv, "v1", "c1"))
        assertEquals(ActivePlaybackKind.VideoOnDemand, resolveActivePlaybackKind(ActivePlaybackKind.LiveTv, "v1", null))
        assertEquals(ActivePlaybackKind.VideoOnDemand, resolveActivePlaybackKind(null, "v1", "c1"))
        assertEquals(ActivePlaybackKind.LiveTv, resolveActivePlaybackKind(ActivePlaybackKind.VideoOnDemand, null, "c1"))
        assertNull(resolveActivePlaybackKind(ActivePlaybackKind.LiveTv, null, null))
    }

    @Test
    fun aCheckpointIsSavedMidwayClearedNearTheEndAndSkippedAtTheStart() {
        val calls = mutableListOf<String>()
        val save = { id: String, position: Long, _: Long -> calls += "save $id $position" }
        val clear = { id: String -> calls += "clear $id" }
        persistPlaybackCheckpoint("v1", 10_000L, 30_000L, save, clear)
        persistPlaybackCheckpoint("v1", 27_000L, 30_000L, save, clear)
        persistPlaybackCheckpoint("v1", 0L, 30_000L, save, clear)
        persistPlaybackCheckpoint("v2", 12_000L, 0L, save, clear)
        assertEquals(listOf("save v1 10000", "clear v1", "save v2 12000"), calls)
    }

    @Test
    fun aPlayUrlJoinsTheServerUrlWithOrWithoutItsSlash() {
        val video = video("a", collectionSlug = null).copy(playUrl = "/api/user/videos/a/stream")
        assertEquals("http://127.0.0.1:3000/api/user/videos/a/stream", video.resolvedPlayUrl("http://127.0.0.1:3000"))
        assertEquals("http://127.0.0.1:3000/api/user/videos/a/stream", video.resolvedPlayUrl("http://127.0.0.1:3000/"))
    }

    @Test
    fun aCategoryWithCollectionsListsVideosOnlyForAValidRememberedCollection() {
        val category = VideoCategorySummary("series", "Series", 3, 1, listOf(VideoCollectionSummary("uno", "Uno", 2, "")))
        val state = AppUiState(
            library = VideoLibrary(true, "", 3, listOf(category)),
            videos = listOf(video("e1", "uno"), video("e2", "uno"), video("suelto", null)),
            selectedDestination = LibraryDestination.VideoOnDemand,
            selectedCategorySlug = "series",
        )
        assertEquals(emptyList<String>(), state.scopedVideos.map { it.id })
        assertEquals(emptyList<String>(), state.copy(selectedCollectionSlugByCategory = mapOf("series" to "dos")).scopedVideos.map { it.id })
        assertEquals(listOf("e1", "e2"), state.copy(selectedCollectionSlugByCategory = mapOf("series" to "uno")).scopedVideos.map { it.id })
    }

    private fun video(id: String, collectionSlug: String?) = VideoItem(
        id, "", id, id, "$id.mp4", "series", "Series", collectionSlug, collectionSlug, null, "MP4", 0L, "",
        "", "", "direct", "", ""
    )
}
