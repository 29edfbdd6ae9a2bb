/*
 * Reconciled live TV choice: the group slug is always set, the channel id is optional.
 */
package com.zensanex.android.ui

internal data class LiveTvSelectionState(
    val groupSlug: String,
    val channelId: String?,
)
