/*
 * Holds the app's whole screen state in one Compose-observable AppUiState and changes it in
 * response to login, refresh, logout, navigation and playback calls. Every change goes through the
 * private uiState setter, which stores a new copy of the state, so readers see a fresh value after
 * each step. Network work runs in viewModelScope through ApiService. A full load fetches the user
 * overview, the video library and the optional live TV library into an AuthenticatedSnapshot, and
 * the previous selections are then checked against it, keeping only those that still exist.
 * Construction starts restoreSession at once, so the stored server URL and cookies are checked
 * before any user action. Playback checkpoints are written locally first and then mirrored to the
 * server, and the server's answer overwrites or clears the local copy.
 */
package com.zensanex.android.ui

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zensanex.android.data.model.LiveTvChannel
import com.zensanex.android.data.model.LiveTvLibrary
import com.zensanex.android.data.model.PlaybackCheckpoint
import com.zensanex.android.data.model.VideoItem
import com.zensanex.android.data.model.VideoLibrary
import com.zensanex.android.data.network.ApiException
import com.zensanex.android.data.network.ApiService
import com.zensanex.android.data.network.PreferencesStore
import com.zensanex.android.data.network.SessionCookieJar
import com.zensanex.android.ui.theme.AppThemeMode
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient

/**
 * Upper bound in milliseconds (15 seconds) for restoreSession's whole snapshot load. When it
 * expires, the stored session is dropped and the user is asked to log in again.
 */
private const val RESTORE_SESSION_TIMEOUT_MS = 15_000L
/**
 * Group slug meaning no live TV group filter. The selection code accepts it even when the library
 * lists no group with that slug, and every reset of live TV state falls back to it.
 */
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
    // Example: a preferred kind of LiveTv with videoId "v1" and a null channel falls through to
    // the second check and returns VideoOnDemand. With both ids null the result is null, whatever
    // kind was preferred.
    return when (preferredKind) {
        // A missing preference is handled like a video preference, so the video wins when both ids
        // are present.
        null,
        ActivePlaybackKind.VideoOnDemand,
        -> when {
            videoId != null -> ActivePlaybackKind.VideoOnDemand
            liveTvChannelId != null -> ActivePlaybackKind.LiveTv
            else -> null
        }

        // When live TV is preferred, the channel wins whenever both ids are present.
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
    // Without a category the list is returned unchanged, and collectionSlug is ignored even if it
    // is non-null.
    if (categorySlug == null) {
        return this
    }
    // Example: category "a" with collection "x" keeps only videos whose categorySlug is "a" and
    // whose collectionSlug is "x". With a null collection, every video of category "a" is kept.
    val categoryVideos = filter { it.categorySlug == categorySlug }
    if (collectionSlug == null) {
        return categoryVideos
    }
    return categoryVideos.filter { it.collectionSlug == collectionSlug }
}

/**
 * Extends AndroidViewModel so it can build PreferencesStore from the Application. It owns the
 * network stack and the single UI state for its whole lifetime.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cookie jar is built on preferencesStore, and ApiService is built on the cookie jar, so
     * these three fields must be declared in this order.
     */
    private val preferencesStore = PreferencesStore(application)
    private val sessionCookieJar = SessionCookieJar(preferencesStore)
    private val apiService = ApiService(sessionCookieJar)
    /**
     * Seeded from stored preferences, so the server URL, background and theme are available before
     * any network call. All other fields take AppUiState's defaults.
     */
    private val uiStateHolder = mutableStateOf(
        AppUiState(
            serverUrl = preferencesStore.baseUrl,
            selectedBackgroundId = preferencesStore.backgroundId,
            selectedThemeMode = AppThemeMode.fromStorageValue(preferencesStore.themeMode)
        )
    )

    /**
     * This block runs after the fields above are initialised. restoreSession needs that order
     * because it reads preferencesStore and writes through uiStateHolder; placed above those
     * declarations, it would touch fields that are not yet set.
     */
    init {
        restoreSession()
    }

    /**
     * Both clients are passed through as ApiService holds them; this class configures neither.
     */
    val httpClient: OkHttpClient
        get() = apiService.httpClient

    val streamingHttpClient: OkHttpClient
        get() = apiService.streamingHttpClient

    /**
     * Reads go to a Compose MutableState, so composition that reads uiState is updated on every
     * assignment. Only this class can assign it.
     */
    var uiState: AppUiState
        get() = uiStateHolder.value
        private set(value) {
            uiStateHolder.value = value
        }

    fun login(serverUrlInput: String, email: String, password: String) {
        val normalizedBaseUrl = normalizeBaseUrl(serverUrlInput)
        // An invalid URL leaves serverUrl untouched and only sets the error message.
        if (normalizedBaseUrl == null) {
            uiState = uiState.copy(
                errorMessage = "Ingresa una URL valida, por ejemplo http://10.0.2.2:3000/",
                infoMessage = null
            )
            return
        }
        if (email.isBlank() || password.isBlank()) {
            uiState = uiState.copy(
                serverUrl = normalizedBaseUrl,
                errorMessage = "Debes ingresar correo y password.",
                infoMessage = null
            )
            return
        }

        // The new URL is saved and cookies are dropped only when the server changes, so cookies
        // stored for the previous server are not reused against the new one.
        if (normalizedBaseUrl != uiState.serverUrl) {
            preferencesStore.saveBaseUrl(normalizedBaseUrl)
            apiService.clearCookies()
        }
        // isRestoringSession is cleared here, so a login started while the startup restore is
        // still running shows as busy rather than restoring.
        uiState = uiState.copy(
            serverUrl = normalizedBaseUrl,
            isRestoringSession = false,
            isBusy = true,
            errorMessage = null,
            infoMessage = null
        )

        viewModelScope.launch {
            // Login and snapshot load share one runCatching, so a failure in either one ends in
            // the same failure branch. That branch resets the session, videos, live TV and
            // navigation to empty values at the index, with formatError's message. The user counts
            // as logged in only when both steps succeed.
            runCatching {
                apiService.login(normalizedBaseUrl, email, password)
                // The snapshot is the block's result. The success branch reads the current
                // selections from uiState only when the response arrives, so anything the user
                // picked meanwhile is kept if it is still valid.
                loadAuthenticatedSnapshot(normalizedBaseUrl)
            }.onSuccess { snapshot ->
                applyAuthenticatedState(
                    baseUrl = normalizedBaseUrl,
                    snapshot = snapshot,
                    preferredDestination = uiState.selectedDestination,
                    preferredCategorySlug = uiState.selectedCategorySlug,
                    preferredCollectionMap = uiState.selectedCollectionSlugByCategory,
                    preferredVideoId = uiState.selectedVideoId,
                    preferredLiveTvGroupSlug = uiState.selectedLiveTvGroupSlug,
                    preferredLiveTvChannelId = uiState.selectedLiveTvChannelId,
                    infoMessage = null
                )
            }.onFailure { error ->
                uiState = uiState.copy(
                    serverUrl = normalizedBaseUrl,
                    isBusy = false,
                    session = null,
                    videos = emptyList(),
                    liveTvLibrary = LiveTvLibrary(configured = false, playlistHint = "", 0),
                    liveTvChannels = emptyList(),
                    selectedDestination = LibraryDestination.Index,
                    selectedCategorySlug = null,
                    selectedCollectionSlugByCategory = emptyMap(),
                    selectedVideoId = null,
                    selectedVideoPresentationMode = PlayerPresentationMode.Natural,
                    autoPlayRequestVideoId = null,
                    autoPlayRequestVersion = 0L,
                    selectedLiveTvGroupSlug = LIVE_TV_ALL_GROUP_SLUG,
                    autoPlayLiveTvRequestChannelId = null,
                    errorMessage = formatError(error),
                    infoMessage = null
                )
            }
        }
    }

    /**
     * Reloads the whole snapshot for the current server and keeps the selections that still exist.
     * Unlike login, auth failures are routed through handleProtectedRequestError, which also
     * treats 403 as an expired session.
     */
    fun refreshVideos() {
        // Without a session there is nothing to refresh, and no busy flag is set.
        if (uiState.session == null) {
            return
        }
        // Captured before launching, so the request goes to the server shown at the time of the
        // call even if serverUrl changes while it is in flight.
        val baseUrl = uiState.serverUrl
        uiState = uiState.copy(isBusy = true, errorMessage = null, infoMessage = null)

        viewModelScope.launch {
            runCatching { loadAuthenticatedSnapshot(baseUrl) }
                .onSuccess { snapshot ->
                    val nextSelection = resolveLibrarySelection(
                        library = snapshot.library,
                        videos = snapshot.videos,
                        preferredCategorySlug = uiState.selectedCategorySlug,
                        preferredCollectionMap = uiState.selectedCollectionSlugByCategory,
                        preferredVideoId = uiState.selectedVideoId
                    )
                    // Group and channel are reconciled independently of the video selection, so
                    // one side losing its item does not clear the other.
                    val nextLiveTvSelection = resolveLiveTvSelection(
                        library = snapshot.liveTvLibrary,
                        channels = snapshot.liveTvChannels,
                        preferredGroupSlug = uiState.selectedLiveTvGroupSlug,
                        preferredChannelId = uiState.selectedLiveTvChannelId
                    )
                    // Uses the same destination rule as applyAuthenticatedState but keeps the
                    // current presentation mode. Pending auto-play requests are cleared, so a
                    // refresh by itself never asks a player to start.
                    uiState = uiState.copy(
                        isBusy = false,
                        session = snapshot.session,
                        library = snapshot.library,
                        videos = snapshot.videos,
                        liveTvLibrary = snapshot.liveTvLibrary,
                        liveTvChannels = snapshot.liveTvChannels,
                        selectedDestination = when (uiState.selectedDestination) {
                            LibraryDestination.LiveTv -> LibraryDestination.LiveTv
                            LibraryDestination.VideoOnDemand -> {
                                // Example: if the current category "films" is no longer listed by
                                // the server, categorySlug comes back null and the destination
                                // falls back to Index.
                                if (nextSelection.categorySlug == null) {
                                    LibraryDestination.Index
                                } else {
                                    LibraryDestination.VideoOnDemand
                                }
                            }
                            LibraryDestination.Index -> LibraryDestination.Index
                        },
                        selectedCategorySlug = nextSelection.categorySlug,
                        selectedCollectionSlugByCategory = nextSelection.collectionSlugByCategory,
                        selectedVideoId = nextSelection.videoId,
                        selectedLiveTvGroupSlug = nextLiveTvSelection.groupSlug,
                        selectedLiveTvChannelId = nextLiveTvSelection.channelId,
                        activePlaybackKind = resolveActivePlaybackKind(
                            preferredKind = uiState.activePlaybackKind,
                            videoId = nextSelection.videoId,
                            liveTvChannelId = nextLiveTvSelection.channelId
                        ),
                        autoPlayRequestVideoId = null,
                        autoPlayLiveTvRequestChannelId = null,
                        infoMessage = "Biblioteca actualizada."
                    )
                }
                .onFailure { error ->
                    handleProtectedRequestError(error)
                }
        }
    }

    /**
     * Sends the logout request, then resets local state whatever the outcome, so the user ends up
     * logged out locally even when the server cannot be reached.
     */
    fun logout() {
        val baseUrl = uiState.serverUrl
        uiState = uiState.copy(isBusy = true, errorMessage = null, infoMessage = null)

        viewModelScope.launch {
            // runCatching absorbs any failure here, so clearing cookies and resetting state always
            // follow.
            runCatching { apiService.logout(baseUrl) }
            apiService.clearCookies()
            // Resets to the same empty state as clearSessionForServerEdit. serverUrl, background
            // and theme are kept.
            uiState = uiState.copy(
                isRestoringSession = false,
                isBusy = false,
                session = null,
                library = VideoLibrary(configured = false, directoryHint = "", 0),
                videos = emptyList(),
                liveTvLibrary = LiveTvLibrary(configured = false, playlistHint = "", 0),
                liveTvChannels = emptyList(),
                selectedDestination = LibraryDestination.Index,
                selectedCategorySlug = null,
                selectedCollectionSlugByCategory = emptyMap(),
                selectedVideoId = null,
                selectedVideoPresentationMode = PlayerPresentationMode.Natural,
                selectedLiveTvGroupSlug = LIVE_TV_ALL_GROUP_SLUG,
                selectedLiveTvChannelId = null,
                autoPlayRequestVideoId = null,
                autoPlayLiveTvRequestChannelId = null,
                activePlaybackKind = null,
                errorMessage = null,
                infoMessage = "Sesion cerrada."
            )
        }
    }

    /**
     * Drops cookies and the session at once without contacting the server. serverUrl is left as it
     * is, and the info message asks for a new URL and a new login.
     */
    fun clearSessionForServerEdit() {
        apiService.clearCookies()
        uiState = uiState.copy(
            isRestoringSession = false,
            isBusy = false,
            session = null,
            library = VideoLibrary(configured = false, directoryHint = "", 0),
            videos = emptyList(),
            liveTvLibrary = LiveTvLibrary(configured = false, playlistHint = "", 0),
            liveTvChannels = emptyList(),
            selectedDestination = LibraryDestination.Index,
            selectedCategorySlug = null,
            selectedCollectionSlugByCategory = emptyMap(),
            selectedVideoId = null,
            selectedVideoPresentationMode = PlayerPresentationMode.Natural,
            selectedLiveTvGroupSlug = LIVE_TV_ALL_GROUP_SLUG,
            selectedLiveTvChannelId = null,
            autoPlayRequestVideoId = null,
            autoPlayLiveTvRequestChannelId = null,
            activePlaybackKind = null,
            errorMessage = null,
            infoMessage = "Cambia la URL del servidor y vuelve a iniciar sesion."
        )
    }

    /**
     * Unknown slugs are ignored. The category's remembered collection is removed, so entering a
     * category always starts with no collection chosen for it, even if one was picked before.
     */
    fun selectCategory(categorySlug: String) {
        val selectedCategory = uiState.library.categories.firstOrNull { it.slug == categorySlug } ?: return
        val nextCollectionMap = uiState.selectedCollectionSlugByCategory.toMutableMap()
        nextCollectionMap.remove(selectedCategory.slug)
        // When a video is selected, moving away from it switches its player to Compact; with no
        // video, the mode is left alone. Every navigation method below follows this rule and also
        // clears pending auto-play requests.
        uiState = uiState.copy(
            selectedDestination = LibraryDestination.VideoOnDemand,
            selectedCategorySlug = selectedCategory.slug,
            selectedCollectionSlugByCategory = nextCollectionMap,
            selectedVideoPresentationMode = if (uiState.selectedVideoId == null) {
                uiState.selectedVideoPresentationMode
            } else {
                PlayerPresentationMode.Compact
            },
            autoPlayRequestVideoId = null,
            autoPlayLiveTvRequestChannelId = null
        )
    }

    /**
     * Only the category is cleared. The collection map and selectedVideoId survive, so the current
     * video stays selected and is shown Compact.
     */
    fun showLibraryIndex() {
        uiState = uiState.copy(
            selectedDestination = LibraryDestination.Index,
            selectedCategorySlug = null,
            selectedVideoPresentationMode = if (uiState.selectedVideoId == null) {
                uiState.selectedVideoPresentationMode
            } else {
                PlayerPresentationMode.Compact
            },
            autoPlayRequestVideoId = null,
            autoPlayLiveTvRequestChannelId = null
        )
    }

    /**
     * Does nothing without an active category.
     */
    fun showCurrentCategoryLanding() {
        val activeCategory = uiState.activeCategory ?: return
        val nextCollectionMap = uiState.selectedCollectionSlugByCategory.toMutableMap()
        // For a category without collections, its map entry is left as it is. For one with
        // collections, the remembered choice is removed, so its landing view shows no collection
        // picked.
        if (activeCategory.collections.isNotEmpty()) {
            nextCollectionMap.remove(activeCategory.slug)
        }
        uiState = uiState.copy(
            selectedDestination = LibraryDestination.VideoOnDemand,
            selectedCollectionSlugByCategory = nextCollectionMap,
            selectedVideoPresentationMode = if (uiState.selectedVideoId == null) {
                uiState.selectedVideoPresentationMode
            } else {
                PlayerPresentationMode.Compact
            },
            autoPlayRequestVideoId = null,
            autoPlayLiveTvRequestChannelId = null
        )
    }

    /**
     * Accepts only a slug listed in the active category's collections; anything else is ignored.
     */
    fun selectCollection(collectionSlug: String) {
        val activeCategory = uiState.activeCategory ?: return
        if (activeCategory.collections.none { it.slug == collectionSlug }) {
            return
        }
        // Adding a pair replaces any earlier choice for the same category key. Example: {films→a,
        // series→b} plus films→c gives {films→c, series→b}, so each category keeps its own
        // remembered collection.
        uiState = uiState.copy(
            selectedDestination = LibraryDestination.VideoOnDemand,
            selectedCategorySlug = activeCategory.slug,
            selectedCollectionSlugByCategory = uiState.selectedCollectionSlugByCategory + (activeCategory.slug to collectionSlug),
            selectedVideoPresentationMode = if (uiState.selectedVideoId == null) {
                uiState.selectedVideoPresentationMode
            } else {
                PlayerPresentationMode.Compact
            },
            autoPlayRequestVideoId = null,
            autoPlayLiveTvRequestChannelId = null
        )
    }

    /**
     * Selecting a video also selects its category and, when it has one, its collection, so the
     * navigation state points at the video's place in the library. Unknown ids are ignored.
     */
    fun selectVideo(videoId: String) {
        val selectedVideo = uiState.videos.firstOrNull { it.id == videoId } ?: return
        // A null or blank collection slug leaves the map unchanged rather than storing an empty
        // entry.
        val nextCollectionMap = if (selectedVideo.collectionSlug.isNullOrBlank()) {
            uiState.selectedCollectionSlugByCategory
        } else {
            uiState.selectedCollectionSlugByCategory + (selectedVideo.categorySlug to selectedVideo.collectionSlug)
        }
        // Videos inside a collection wait for an explicit play; standalone videos start right away.
        val shouldAutoPlay = selectedVideo.collectionSlug.isNullOrBlank()
        // Switches playback to video on demand and always shows the full-size Natural player. Live
        // TV auto-play requests are cleared.
        uiState = uiState.copy(
            selectedDestination = LibraryDestination.VideoOnDemand,
            selectedCategorySlug = selectedVideo.categorySlug,
            selectedCollectionSlugByCategory = nextCollectionMap,
            selectedVideoId = videoId,
            selectedVideoPresentationMode = PlayerPresentationMode.Natural,
            activePlaybackKind = ActivePlaybackKind.VideoOnDemand,
            autoPlayRequestVideoId = if (shouldAutoPlay) videoId else null,
            autoPlayRequestVersion = if (shouldAutoPlay) {
                // The version is a counter raised for each auto-play request, so selecting the
                // same standalone video twice still yields a new request (for example version 4,
                // then 5) that differs from the previous one. Collection videos leave it unchanged
                // and set no request.
                uiState.autoPlayRequestVersion + 1L
            } else {
                uiState.autoPlayRequestVersion
            },
            autoPlayLiveTvRequestChannelId = null
        )
    }

    /**
     * Auto-plays the remembered channel only when live TV is not already the active playback.
     * Example: with channel "c1" selected and VideoOnDemand active, the kind becomes LiveTv, a
     * request for "c1" is made and the version goes up by one. If LiveTv is already active, no
     * request is made.
     */
    fun openLiveTvSection() {
        val shouldAutoPlay = uiState.selectedLiveTvChannelId != null &&
            uiState.activePlaybackKind != ActivePlaybackKind.LiveTv
        // With no selected channel, the active playback kind stays as it was, and no live TV
        // auto-play is requested.
        uiState = uiState.copy(
            selectedDestination = LibraryDestination.LiveTv,
            selectedVideoPresentationMode = if (uiState.selectedVideoId == null) {
                uiState.selectedVideoPresentationMode
            } else {
                PlayerPresentationMode.Compact
            },
            activePlaybackKind = if (uiState.selectedLiveTvChannelId != null) {
                ActivePlaybackKind.LiveTv
            } else {
                uiState.activePlaybackKind
            },
            autoPlayRequestVideoId = null,
            autoPlayLiveTvRequestChannelId = if (shouldAutoPlay) {
                uiState.selectedLiveTvChannelId
            } else {
                null
            },
            autoPlayLiveTvRequestVersion = if (shouldAutoPlay) {
                uiState.autoPlayLiveTvRequestVersion + 1L
            } else {
                uiState.autoPlayLiveTvRequestVersion
            }
        )
    }

    /**
     * Slugs the library does not list fall back to the all group instead of being rejected.
     */
    fun selectLiveTvGroup(groupSlug: String) {
        val normalizedGroupSlug = when {
            groupSlug == LIVE_TV_ALL_GROUP_SLUG -> groupSlug
            uiState.liveTvLibrary.groups.any { it.slug == groupSlug } -> groupSlug
            else -> LIVE_TV_ALL_GROUP_SLUG
        }
        // Changing the group keeps the selected channel and the active playback kind as they were,
        // even if that channel is not in the new group. No auto-play is requested.
        uiState = uiState.copy(
            selectedDestination = LibraryDestination.LiveTv,
            selectedLiveTvGroupSlug = normalizedGroupSlug,
            selectedVideoPresentationMode = if (uiState.selectedVideoId == null) {
                uiState.selectedVideoPresentationMode
            } else {
                PlayerPresentationMode.Compact
            },
            activePlaybackKind = if (uiState.selectedLiveTvChannelId != null && uiState.activePlaybackKind == ActivePlaybackKind.LiveTv) {
                ActivePlaybackKind.LiveTv
            } else {
                uiState.activePlaybackKind
            },
            autoPlayRequestVideoId = null,
            selectedLiveTvChannelId = uiState.selectedLiveTvChannelId,
            autoPlayLiveTvRequestChannelId = null
        )
    }

    /**
     * Ignores ids that are not in the loaded channel list.
     */
    fun selectLiveTvChannel(channelId: String) {
        val selectedChannel = uiState.liveTvChannels.firstOrNull { it.id == channelId } ?: return
        // The selected group stays the current one. A channel's group membership is read from
        // groupSlugs, or from its single groupSlug when that list is empty.
        val nextSelectedGroupSlug = uiState.selectedLiveTvGroupSlug
            ?.takeIf { it != LIVE_TV_ALL_GROUP_SLUG }
            ?.takeIf { selectedChannel.groupSlugs.ifEmpty { listOf(selectedChannel.groupSlug) }.contains(it) }
            ?: uiState.selectedLiveTvGroupSlug
        // Unlike openLiveTvSection, an explicit channel pick always raises the live TV request
        // version, so choosing the channel that is already playing requests playback again.
        uiState = uiState.copy(
            selectedDestination = LibraryDestination.LiveTv,
            selectedLiveTvGroupSlug = nextSelectedGroupSlug,
            selectedLiveTvChannelId = selectedChannel.id,
            selectedVideoPresentationMode = if (uiState.selectedVideoId == null) {
                uiState.selectedVideoPresentationMode
            } else {
                PlayerPresentationMode.Compact
            },
            activePlaybackKind = ActivePlaybackKind.LiveTv,
            autoPlayRequestVideoId = null,
            autoPlayLiveTvRequestChannelId = selectedChannel.id,
            autoPlayLiveTvRequestVersion = uiState.autoPlayLiveTvRequestVersion + 1L
        )
    }

    fun dismissMessages() {
        uiState = uiState.copy(errorMessage = null, infoMessage = null)
    }

    /**
     * Saved to preferences before the state is updated, so the choice outlives a restart. The id
     * is not checked against any list.
     */
    fun selectBackground(backgroundId: String) {
        preferencesStore.saveBackgroundId(backgroundId)
        uiState = uiState.copy(selectedBackgroundId = backgroundId)
    }

    /**
     * Saved as storageValue, which the constructor reads back through
     * AppThemeMode.fromStorageValue.
     */
    fun selectThemeMode(themeMode: AppThemeMode) {
        preferencesStore.saveThemeMode(themeMode.storageValue)
        uiState = uiState.copy(selectedThemeMode = themeMode)
    }

    /**
     * The server's value wins. The remote checkpoint is returned and copied locally, or the local
     * one is deleted when the server has none. Only when the request throws is the earlier local
     * value returned. Without a session the result is null.
     */
    suspend fun getPlaybackCheckpoint(videoId: String): PlaybackCheckpoint? {
        val session = uiState.session ?: return null
        // Read before the request, so it holds the local state from before syncing; it is the
        // fallback when the request fails.
        val localCheckpoint = preferencesStore.getPlaybackCheckpoint(
            baseUrl = uiState.serverUrl,
            userId = session.id,
            videoId = videoId
        )
        // The request runs on Dispatchers.IO. getOrElse returns the remote result whenever the
        // call succeeds, including a null result.
        return withContext(Dispatchers.IO) {
            runCatching {
                apiService.getPlaybackCheckpoint(
                    baseUrl = uiState.serverUrl,
                    videoId = videoId
                )
            }.onSuccess { remoteCheckpoint ->
                if (remoteCheckpoint == null) {
                    // A null result from the server also clears the local copy, so both sides
                    // agree.
                    preferencesStore.clearPlaybackCheckpoint(
                        baseUrl = uiState.serverUrl,
                        userId = session.id,
                        videoId = videoId
                    )
                } else {
                    preferencesStore.savePlaybackCheckpoint(
                        baseUrl = uiState.serverUrl,
                        userId = session.id,
                        videoId = videoId,
                        positionMs = remoteCheckpoint.positionMs,
                        durationMs = remoteCheckpoint.durationMs
                    )
                }
            }.getOrElse { localCheckpoint }
        }
    }

    /**
     * Writes locally first, so the position is kept even if the upload fails. The server's answer
     * then overwrites or clears the local entry. Upload failures are absorbed and leave the local
     * write in place.
     */
    fun savePlaybackCheckpoint(videoId: String, positionMs: Long, durationMs: Long) {
        // The session is captured now, so the callback updates the entry for the user who was
        // logged in at call time.
        val session = uiState.session ?: return
        preferencesStore.savePlaybackCheckpoint(
            baseUrl = uiState.serverUrl,
            userId = session.id,
            videoId = videoId,
            positionMs = positionMs,
            durationMs = durationMs
        )
        // Captured before launching, so the upload and the local follow-up use the server of the
        // moment of the call.
        val baseUrl = uiState.serverUrl
        viewModelScope.launch {
            runCatching {
                apiService.savePlaybackCheckpoint(
                    baseUrl = baseUrl,
                    videoId = videoId,
                    positionMs = positionMs,
                    durationMs = durationMs
                )
            }.onSuccess { remoteCheckpoint ->
                if (remoteCheckpoint == null) {
                    preferencesStore.clearPlaybackCheckpoint(
                        baseUrl = baseUrl,
                        userId = session.id,
                        videoId = videoId
                    )
                } else {
                    preferencesStore.savePlaybackCheckpoint(
                        baseUrl = baseUrl,
                        userId = session.id,
                        videoId = videoId,
                        positionMs = remoteCheckpoint.positionMs,
                        durationMs = remoteCheckpoint.durationMs
                    )
                }
            }
        }
    }

    /**
     * Clears the local entry immediately, then asks the server to clear its copy. Remote failures
     * are ignored, so the two can differ until the next sync.
     */
    fun clearPlaybackCheckpoint(videoId: String) {
        val session = uiState.session ?: return
        preferencesStore.clearPlaybackCheckpoint(
            baseUrl = uiState.serverUrl,
            userId = session.id,
            videoId = videoId
        )
        val baseUrl = uiState.serverUrl
        viewModelScope.launch {
            runCatching {
                apiService.clearPlaybackCheckpoint(
                    baseUrl = baseUrl,
                    videoId = videoId
                )
            }
        }
    }

    /**
     * Returns to the selected video's category and collection with the full-size player. The video
     * auto-play request and its version are left as they were, so reopening the view does not
     * create a new play request.
     */
    fun openSelectedVideoInNaturalView() {
        val selectedVideo = uiState.selectedVideo ?: return
        val nextCollectionMap = if (selectedVideo.collectionSlug.isNullOrBlank()) {
            uiState.selectedCollectionSlugByCategory
        } else {
            uiState.selectedCollectionSlugByCategory + (selectedVideo.categorySlug to selectedVideo.collectionSlug)
        }
        uiState = uiState.copy(
            selectedDestination = LibraryDestination.VideoOnDemand,
            selectedCategorySlug = selectedVideo.categorySlug,
            selectedCollectionSlugByCategory = nextCollectionMap,
            selectedVideoPresentationMode = PlayerPresentationMode.Natural,
            activePlaybackKind = ActivePlaybackKind.VideoOnDemand,
            autoPlayLiveTvRequestChannelId = null
        )
    }

    /**
     * Needs a selected channel. It requests auto-play only when live TV is not already the active
     * playback, the same rule as openLiveTvSection.
     */
    fun openSelectedLiveTvInNaturalView() {
        val selectedChannelId = uiState.selectedLiveTvChannelId ?: return
        val shouldAutoPlay = uiState.activePlaybackKind != ActivePlaybackKind.LiveTv
        uiState = uiState.copy(
            selectedDestination = LibraryDestination.LiveTv,
            selectedVideoPresentationMode = if (uiState.selectedVideoId == null) {
                uiState.selectedVideoPresentationMode
            } else {
                PlayerPresentationMode.Compact
            },
            activePlaybackKind = ActivePlaybackKind.LiveTv,
            autoPlayRequestVideoId = null,
            autoPlayLiveTvRequestChannelId = if (shouldAutoPlay) selectedChannelId else null,
            autoPlayLiveTvRequestVersion = if (shouldAutoPlay) {
                uiState.autoPlayLiveTvRequestVersion + 1L
            } else {
                uiState.autoPlayLiveTvRequestVersion
            }
        )
    }

    /**
     * Called once from init with the stored URL. It sets isRestoringSession instead of isBusy, so
     * startup validation shows as a separate state from ordinary work.
     */
    private fun restoreSession() {
        val baseUrl = preferencesStore.baseUrl
        uiState = uiState.copy(
            isRestoringSession = true,
            isBusy = false,
            serverUrl = baseUrl,
            errorMessage = null,
            infoMessage = null
        )

        // Only a successful, timely snapshot restores the session. The three failure branches
        // below differ in what they clear.
        viewModelScope.launch {
            runCatching {
                // Give up on the stored session if the server does not answer in time.
                withTimeout(RESTORE_SESSION_TIMEOUT_MS) {
                    loadAuthenticatedSnapshot(baseUrl)
                }
            }.onSuccess { snapshot ->
                applyAuthenticatedState(
                    baseUrl = baseUrl,
                    snapshot = snapshot,
                    preferredDestination = uiState.selectedDestination,
                    preferredCategorySlug = uiState.selectedCategorySlug,
                    preferredCollectionMap = uiState.selectedCollectionSlugByCategory,
                    preferredVideoId = uiState.selectedVideoId,
                    preferredLiveTvGroupSlug = uiState.selectedLiveTvGroupSlug,
                    preferredLiveTvChannelId = uiState.selectedLiveTvChannelId,
                    infoMessage = null
                )
            }.onFailure { error ->
                val isTimeout = error is TimeoutCancellationException
                // A 401 means the stored cookies were rejected. They are cleared, and the app
                // starts logged out at the index with no message.
                if (error is ApiException && error.statusCode == 401) {
                    apiService.clearCookies()
                    uiState = uiState.copy(
                        isRestoringSession = false,
                        isBusy = false,
                        serverUrl = baseUrl,
                        session = null,
                        library = VideoLibrary(configured = false, directoryHint = "", 0),
                        videos = emptyList(),
                        liveTvLibrary = LiveTvLibrary(configured = false, playlistHint = "", 0),
                        liveTvChannels = emptyList(),
                        selectedDestination = LibraryDestination.Index,
                        selectedCategorySlug = null,
                        selectedCollectionSlugByCategory = emptyMap(),
                        selectedVideoId = null,
                        selectedVideoPresentationMode = PlayerPresentationMode.Natural,
                        selectedLiveTvGroupSlug = LIVE_TV_ALL_GROUP_SLUG,
                        selectedLiveTvChannelId = null,
                        autoPlayRequestVideoId = null,
                        autoPlayLiveTvRequestChannelId = null,
                        errorMessage = null,
                        infoMessage = null
                    )
                } else if (isTimeout) {
                    // A timeout also clears cookies and resets everything, including the active
                    // playback kind, and shows an error asking the user to log in again.
                    apiService.clearCookies()
                    uiState = uiState.copy(
                        isRestoringSession = false,
                        isBusy = false,
                        serverUrl = baseUrl,
                        session = null,
                        library = VideoLibrary(configured = false, directoryHint = "", 0),
                        videos = emptyList(),
                        liveTvLibrary = LiveTvLibrary(configured = false, playlistHint = "", 0),
                        liveTvChannels = emptyList(),
                        selectedDestination = LibraryDestination.Index,
                        selectedCategorySlug = null,
                        selectedCollectionSlugByCategory = emptyMap(),
                        selectedVideoId = null,
                        selectedVideoPresentationMode = PlayerPresentationMode.Natural,
                        selectedLiveTvGroupSlug = LIVE_TV_ALL_GROUP_SLUG,
                        selectedLiveTvChannelId = null,
                        autoPlayRequestVideoId = null,
                        autoPlayLiveTvRequestChannelId = null,
                        activePlaybackKind = null,
                        infoMessage = null,
                        errorMessage = "No fue posible validar la sesion guardada a tiempo. Inicia sesion nuevamente."
                    )
                } else {
                    // Any other failure, such as a refused connection, keeps the stored cookies
                    // and leaves the video library, selections and playback fields untouched. It
                    // only drops the session and live TV data and shows formatError's message.
                    uiState = uiState.copy(
                        isRestoringSession = false,
                        isBusy = false,
                        serverUrl = baseUrl,
                        session = null,
                        liveTvLibrary = LiveTvLibrary(configured = false, playlistHint = "", 0),
                        liveTvChannels = emptyList(),
                        selectedDestination = LibraryDestination.Index,
                        infoMessage = null,
                        errorMessage = formatError(error)
                    )
                }
            }
        }
    }

    /**
     * Used by both login and restore. It checks the preferred selections against the fresh
     * snapshot and installs the result. Preferences that no longer exist become null instead of
     * being replaced by defaults.
     */
    private fun applyAuthenticatedState(
        baseUrl: String,
        snapshot: AuthenticatedSnapshot,
        preferredDestination: LibraryDestination,
        preferredCategorySlug: String?,
        preferredCollectionMap: Map<String, String>,
        preferredVideoId: String?,
        preferredLiveTvGroupSlug: String?,
        preferredLiveTvChannelId: String?,
        infoMessage: String?
    ) {
        val nextSelection = resolveLibrarySelection(
            library = snapshot.library,
            videos = snapshot.videos,
            preferredCategorySlug = preferredCategorySlug,
            preferredCollectionMap = preferredCollectionMap,
            preferredVideoId = preferredVideoId
        )
        val nextLiveTvSelection = resolveLiveTvSelection(
            library = snapshot.liveTvLibrary,
            channels = snapshot.liveTvChannels,
            preferredGroupSlug = preferredLiveTvGroupSlug,
            preferredChannelId = preferredLiveTvChannelId
        )
        // Live TV and Index are kept as they are. A video destination survives only if its
        // category still exists, otherwise it falls back to Index.
        val nextDestination = when (preferredDestination) {
            LibraryDestination.LiveTv -> LibraryDestination.LiveTv
            LibraryDestination.VideoOnDemand -> {
                if (nextSelection.categorySlug == null) {
                    LibraryDestination.Index
                } else {
                    LibraryDestination.VideoOnDemand
                }
            }
            LibraryDestination.Index -> LibraryDestination.Index
        }
        // With no video left, the presentation mode resets to Natural; otherwise the previous mode
        // is kept. The active kind is recomputed, so it switches to the other kind when the
        // preferred item disappeared.
        uiState = uiState.copy(
            serverUrl = baseUrl,
            isRestoringSession = false,
            isBusy = false,
            session = snapshot.session,
            library = snapshot.library,
            videos = snapshot.videos,
            liveTvLibrary = snapshot.liveTvLibrary,
            liveTvChannels = snapshot.liveTvChannels,
            selectedDestination = nextDestination,
            selectedCategorySlug = nextSelection.categorySlug,
            selectedCollectionSlugByCategory = nextSelection.collectionSlugByCategory,
            selectedVideoId = nextSelection.videoId,
            selectedVideoPresentationMode = if (nextSelection.videoId == null) {
                PlayerPresentationMode.Natural
            } else {
                uiState.selectedVideoPresentationMode
            },
            selectedLiveTvGroupSlug = nextLiveTvSelection.groupSlug,
            selectedLiveTvChannelId = nextLiveTvSelection.channelId,
            activePlaybackKind = resolveActivePlaybackKind(
                preferredKind = uiState.activePlaybackKind,
                videoId = nextSelection.videoId,
                liveTvChannelId = nextLiveTvSelection.channelId
            ),
            autoPlayRequestVideoId = null,
            autoPlayLiveTvRequestChannelId = null,
            errorMessage = null,
            infoMessage = infoMessage
        )
    }

    /**
     * Both 401 and 403 end the session and reset all library and playback state with a message to
     * log in again. Any other error keeps the session and its data and only shows the message.
     */
    private fun handleProtectedRequestError(error: Throwable) {
        if (error is ApiException && (error.statusCode == 401 || error.statusCode == 403)) {
            apiService.clearCookies()
            uiState = uiState.copy(
                isRestoringSession = false,
                isBusy = false,
                session = null,
                library = VideoLibrary(configured = false, directoryHint = "", 0),
                videos = emptyList(),
                liveTvLibrary = LiveTvLibrary(configured = false, playlistHint = "", 0),
                liveTvChannels = emptyList(),
                selectedDestination = LibraryDestination.Index,
                selectedCategorySlug = null,
                selectedCollectionSlugByCategory = emptyMap(),
                selectedVideoId = null,
                selectedVideoPresentationMode = PlayerPresentationMode.Natural,
                selectedLiveTvGroupSlug = LIVE_TV_ALL_GROUP_SLUG,
                selectedLiveTvChannelId = null,
                autoPlayRequestVideoId = null,
                autoPlayLiveTvRequestChannelId = null,
                activePlaybackKind = null,
                infoMessage = null,
                errorMessage = "Tu sesion ya no es valida. Vuelve a iniciar sesion."
            )
            return
        }

        // Example: an IOException during refresh leaves the old library visible, clears isBusy and
        // shows the connection message.
        uiState = uiState.copy(
            isBusy = false,
            errorMessage = formatError(error),
            infoMessage = null
        )
    }

    /**
     * The calls run one after another: user overview, then videos, then live TV. A failure in the
     * first two propagates to the caller, while live TV failures are absorbed by
     * loadLiveTvSnapshot.
     */
    private suspend fun loadAuthenticatedSnapshot(baseUrl: String): AuthenticatedSnapshot {
        val session = apiService.getUserOverview(baseUrl)
        val (library, videos) = apiService.getVideos(baseUrl)
        val (liveTvLibrary, liveTvChannels) = loadLiveTvSnapshot(baseUrl)
        return AuthenticatedSnapshot(
            session = session,
            library = library,
            videos = videos,
            liveTvLibrary = liveTvLibrary,
            liveTvChannels = liveTvChannels
        )
    }

    // Live TV is optional: any failure falls back to an empty library.
    private suspend fun loadLiveTvSnapshot(
        baseUrl: String
    ): Pair<LiveTvLibrary, List<LiveTvChannel>> {
        // The fallback marks live TV as not configured and gives it no channels, so the rest of
        // the snapshot still loads.
        return runCatching { apiService.getLiveTv(baseUrl) }
            .getOrDefault(LiveTvLibrary(configured = false, playlistHint = "", 0) to emptyList())
    }

    /**
     * The group falls back to all when it is missing or unknown, and the channel becomes null when
     * the new list lacks it. The two are resolved independently, so the channel that is kept need
     * not belong to the group that is kept.
     */
    private fun resolveLiveTvSelection(
        library: LiveTvLibrary,
        channels: List<LiveTvChannel>,
        preferredGroupSlug: String?,
        preferredChannelId: String?
    ): LiveTvSelectionState {
        val validGroupSlugs = library.groups.map { it.slug }
        // Example: preferred group "news" with groups [sports] gives "all"; preferred null also
        // gives "all".
        val nextGroupSlug = when {
            preferredGroupSlug == LIVE_TV_ALL_GROUP_SLUG -> LIVE_TV_ALL_GROUP_SLUG
            preferredGroupSlug != null && validGroupSlugs.contains(preferredGroupSlug) -> preferredGroupSlug
            else -> LIVE_TV_ALL_GROUP_SLUG
        }
        val nextChannelId = preferredChannelId?.takeIf { preferredId ->
            channels.any { it.id == preferredId }
        }
        return LiveTvSelectionState(
            groupSlug = nextGroupSlug,
            channelId = nextChannelId
        )
    }

    private fun normalizeBaseUrl(rawValue: String): String? {
        val trimmedValue = rawValue.trim()
        if (trimmedValue.isBlank()) {
            return null
        }

        val candidate = when {
            trimmedValue.startsWith("http://", ignoreCase = true) ||
                trimmedValue.startsWith("https://", ignoreCase = true) -> trimmedValue
            else -> "http://$trimmedValue"
        }

        // A null here reaches login as the invalid URL message.
        val parsedUrl = candidate.toHttpUrlOrNull() ?: return null
        // The path always ends in a slash, so /api becomes /api/. Under standard URL resolution, a
        // relative path resolved against the base then stays under api instead of replacing it.
        val normalizedPath = if (parsedUrl.encodedPath.endsWith("/")) {
            parsedUrl.encodedPath
        } else {
            "${parsedUrl.encodedPath}/"
        }

        // Query and fragment are dropped, so only scheme, host, port and path remain. OkHttp's
        // toString writes the canonical form it parsed.
        return parsedUrl.newBuilder()
            .encodedPath(normalizedPath)
            .query(null)
            .fragment(null)
            .build()
            .toString()
    }

    /**
     * The connection message names the current serverUrl, which may differ from the URL a request
     * was sent to if the state changed while it was in flight.
     */
    private fun formatError(error: Throwable): String {
        return when (error) {
            is ApiException -> error.message ?: "La API respondio con un error."
            is IOException -> "No fue posible conectar con ${uiState.serverUrl}. Revisa que el servidor este encendido."
            else -> error.message ?: "Ocurrio un error inesperado."
        }
    }

    /**
     * Checks the stored selections against a freshly loaded library. The video id is kept whenever
     * the video still exists, independently of the category. The collection entry for the selected
     * category is kept only if that category still lists the collection.
     */
    private fun resolveLibrarySelection(
        library: VideoLibrary,
        videos: List<VideoItem>,
        preferredCategorySlug: String?,
        preferredCollectionMap: Map<String, String>,
        preferredVideoId: String?
    ): VideoSelectionState {
        val categories = library.categories
        // Example: preferred video "v9" missing from the new list gives null, even when its
        // category survives.
        val nextVideoId = preferredVideoId?.takeIf { preferredId ->
            videos.any { it.id == preferredId }
        }
        val nextCategorySlug = preferredCategorySlug?.takeIf { preferredCategory ->
            categories.any { it.slug == preferredCategory }
        }
        val selectedCategory = categories.firstOrNull { it.slug == nextCategorySlug }
        // Entries for categories no longer in the library are dropped. Entries for other surviving
        // categories stay, so each category's remembered collection outlives switching between
        // categories.
        val nextCollectionMap = preferredCollectionMap
            .filterKeys { categorySlug -> categories.any { it.slug == categorySlug } }
            .toMutableMap()

        // With no valid category, the filtered map and the video id are still returned, so they
        // survive a trip through the index.
        if (selectedCategory == null) {
            return VideoSelectionState(
                categorySlug = null,
                collectionSlugByCategory = nextCollectionMap,
                videoId = nextVideoId
            )
        }

        // A category without collections never keeps a map entry.
        if (selectedCategory.collections.isEmpty()) {
            nextCollectionMap.remove(selectedCategory.slug)
            return VideoSelectionState(
                categorySlug = nextCategorySlug,
                collectionSlugByCategory = nextCollectionMap,
                videoId = nextVideoId
            )
        }

        // The run block returns from the whole function when the remembered collection is absent
        // or no longer listed, after removing that entry. Example: {series→s1} where series now
        // lists only s2 gives an empty entry for series.
        val nextCollectionSlug = nextCollectionMap[selectedCategory.slug]?.takeIf { preferredCollection ->
            selectedCategory.collections.any { it.slug == preferredCollection }
        } ?: run {
            nextCollectionMap.remove(selectedCategory.slug)
            return VideoSelectionState(
                categorySlug = nextCategorySlug,
                collectionSlugByCategory = nextCollectionMap,
                videoId = nextVideoId
            )
        }

        nextCollectionMap[selectedCategory.slug] = nextCollectionSlug
        return VideoSelectionState(
            categorySlug = nextCategorySlug,
            collectionSlugByCategory = nextCollectionMap,
            videoId = nextVideoId
        )
    }

}
