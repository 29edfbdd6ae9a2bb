/*
 * Holds a text label and the Compose alignment it is shown at.
 */
package com.zensanex.android.ui

import androidx.compose.ui.Alignment

internal data class SeekFeedback(val label: String, val alignment: Alignment)
