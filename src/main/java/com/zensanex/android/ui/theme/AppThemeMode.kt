/*
 * A theme choice paired with the string used to store it.
 */
package com.zensanex.android.ui.theme

enum class AppThemeMode(val storageValue: String) {
    Dark("dark"),
    Light("light");

    companion object {
        fun fromStorageValue(rawValue: String?): AppThemeMode {
            // A null or unknown stored value, such as "sepia", falls back to Dark.
            return entries.firstOrNull { it.storageValue == rawValue } ?: Dark
        }
    }
}
