/*
 * Defines fixed light and dark Material 3 color schemes and a theme composable that picks one by
 * mode, then wraps the content in MaterialTheme with default typography.
 */
package com.zensanex.android.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Color roles not set here keep lightColorScheme's defaults.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF155A8A),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD1E7FF),
    onPrimaryContainer = Color(0xFF001D31),
    secondary = Color(0xFFC1622D),
    onSecondary = Color.White,
    background = Color(0xFFF4F0E8),
    onBackground = Color(0xFF1D1B18),
    surface = Color(0xFFFFFBF5),
    onSurface = Color(0xFF1D1B18),
    surfaceVariant = Color(0xFFE4DDD2),
    onSurfaceVariant = Color(0xFF49453E),
)

/**
 * Overrides the same roles as the light scheme, so both modes differ in the same places.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF9BCBFF),
    onPrimary = Color(0xFF003352),
    primaryContainer = Color(0xFF004A75),
    onPrimaryContainer = Color(0xFFD1E7FF),
    secondary = Color(0xFFFFB78F),
    onSecondary = Color(0xFF5B2200),
    background = Color(0xFF121414),
    onBackground = Color(0xFFE4E2DD),
    surface = Color(0xFF171A1C),
    onSurface = Color(0xFFE4E2DD),
    surfaceVariant = Color(0xFF44474E),
    onSurfaceVariant = Color(0xFFC5C7CF),
)

@Composable
fun ZensaNexTheme(themeMode: AppThemeMode, content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (themeMode == AppThemeMode.Dark) DarkColors else LightColors,
        typography = Typography(),
        content = content,
    )
}
