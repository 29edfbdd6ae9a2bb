/*
 * The two tones a banner message can take: informational or error.
 */
package com.zensanex.android.ui

enum class BannerTone {
    Info,
    Error,
}
