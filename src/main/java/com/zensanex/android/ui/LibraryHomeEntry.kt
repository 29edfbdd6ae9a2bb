/*
 * Display data for one library home card: text, a headline metric and two accent colours.
 */
package com.zensanex.android.ui

import androidx.compose.ui.graphics.Color

internal data class LibraryHomeEntry(
    val id: String,
    val title: String,
    val supportingText: String,
    val primaryMetric: String,
    val accentColor: Color,
    val secondaryAccentColor: Color,
)
