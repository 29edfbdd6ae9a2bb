/*
 * Lists the player's two presentation modes, Natural and Compact.
 */
package com.zensanex.android.ui

enum class PlayerPresentationMode {
    Natural,
    Compact,
}
