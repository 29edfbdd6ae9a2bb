/*
 * The three top-level library screens: index, on-demand videos and live TV.
 */
package com.zensanex.android.ui

enum class LibraryDestination {
    Index,
    VideoOnDemand,
    LiveTv,
}
