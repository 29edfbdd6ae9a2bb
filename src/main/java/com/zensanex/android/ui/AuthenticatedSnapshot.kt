/*
 * Bundles the results of one full authenticated load, so login, restore and refresh can apply the
 * session, videos and live TV together.
 */
package com.zensanex.android.ui

import com.zensanex.android.data.model.LiveTvChannel
import com.zensanex.android.data.model.LiveTvLibrary
import com.zensanex.android.data.model.UserSession
import com.zensanex.android.data.model.VideoItem
import com.zensanex.android.data.model.VideoLibrary

internal data class AuthenticatedSnapshot(
    val session: UserSession,
    val library: VideoLibrary,
    val videos: List<VideoItem>,
    val liveTvLibrary: LiveTvLibrary,
    val liveTvChannels: List<LiveTvChannel>,
)
