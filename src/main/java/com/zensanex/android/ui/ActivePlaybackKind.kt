package com.zensanex.android.ui

/**
 * Which playback surface is foreground.
 */
enum class ActivePlaybackKind {
    /**
     * Names the on-demand surface; LiveTv is the only other kind.
     */
    VideoOnDemand,
    LiveTv
}
