package com.zensanex.android.ui

/**
 * Selectable background image, loaded from [assetPath].
 */
data class AppBackgroundOption(
    val id: String,
    val displayName: String,
    val assetPath: String,
)
