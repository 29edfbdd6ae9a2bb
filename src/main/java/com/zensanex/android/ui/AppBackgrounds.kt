/*
 * Supplies a fixed catalog of selectable background images and draws the chosen one full-screen
 * behind a theme-dependent gradient tint. A background id is resolved to a catalog entry, falling
 * back to the first entry, and its asset path goes to rememberAssetImageBitmap. That function
 * decodes the asset off the main thread and yields null until decoding succeeds. While the result
 * is null, the layer shows only its solid base color and the tint.
 */
package com.zensanex.android.ui

import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.ByteBuffer

/**
 * The order matters: the first entry is the fallback for unknown ids. Each assetPath is relative
 * to the app's assets folder.
 */
val APP_BACKGROUND_OPTIONS: List<AppBackgroundOption> = listOf(
    AppBackgroundOption(
        id = "neon_tunnel",
        displayName = "Tunel neon",
        assetPath = "backgrounds/neon_tunnel.jpg"
    ),
    AppBackgroundOption(
        id = "blue_light_rain",
        displayName = "Lluvia azul",
        assetPath = "backgrounds/blue_light_rain.avif"
    ),
    AppBackgroundOption(
        id = "dark_blue_room",
        displayName = "Sala oscura",
        assetPath = "backgrounds/dark_blue_room.jpg"
    ),
    AppBackgroundOption(
        id = "neon_frame",
        displayName = "Marco glow",
        assetPath = "backgrounds/neon_frame.jpg"
    ),
    AppBackgroundOption(
        id = "media_gallery",
        displayName = "Galeria blur",
        assetPath = "backgrounds/media_gallery.webp"
    ),
    AppBackgroundOption(
        id = "movie_collage",
        displayName = "Collage cine",
        assetPath = "backgrounds/movie_collage.avif"
    ),
    AppBackgroundOption(
        id = "neon_stage",
        displayName = "Escenario neon",
        assetPath = "backgrounds/neon_stage.avif"
    ),
    AppBackgroundOption(
        id = "futuristic_panels",
        displayName = "Paneles futuristas",
        assetPath = "backgrounds/futuristic_panels.webp"
    )
)

/**
 * Matches on id only, so if ids were duplicated the earlier entry would win.
 */
fun appBackgroundOptionOrDefault(backgroundId: String): AppBackgroundOption {
    // Any id not in the catalog, including an empty one, resolves to the first entry
    // ("neon_tunnel").
    return APP_BACKGROUND_OPTIONS.firstOrNull { option -> option.id == backgroundId }
        ?: APP_BACKGROUND_OPTIONS.first()
}

@Composable
fun AppBackgroundLayer(
    backgroundId: String,
    isDarkTheme: Boolean,
    modifier: Modifier = Modifier
) {
    // Keyed on backgroundId, so the lookup reruns only when the id changes, not on every
    // recomposition.
    val selectedBackground = remember(backgroundId) {
        appBackgroundOptionOrDefault(backgroundId)
    }
    val backgroundImage = rememberAssetImageBitmap(selectedBackground.assetPath)
    // The opaque base color shows while the image is loading or after it fails to load.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFF07101E)),
        contentAlignment = Alignment.TopStart
    ) {
        if (backgroundImage != null) {
            // Crop scaling fills the whole box at any aspect ratio, cutting off edges instead of
            // letterboxing.
            Image(
                bitmap = backgroundImage,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
        // Theme-dependent tint over the image
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    brush = Brush.verticalGradient(
                        colors = if (isDarkTheme) {
                            // The first and last stops carry more alpha than the middle one, so
                            // the tint is heaviest at the top and bottom edges.
                            listOf(
                                Color(0xC9050811),
                                Color(0xB8121A28),
                                Color(0xD9050811)
                            )
                        } else {
                            listOf(
                                Color(0xA8FFFDF8),
                                Color(0x7AECE6DA),
                                Color(0xC6F7F0E4)
                            )
                        }
                    )
                )
        )
    }
}

@Composable
fun rememberAssetImageBitmap(assetPath: String): ImageBitmap? {
    val context = LocalContext.current
    // Keyed on assetPath, so choosing another background cancels the running decode and starts a
    // new one.
    val imageBitmap by produceState<ImageBitmap?>(initialValue = null, assetPath) {
        // Reading and decoding happen on the IO dispatcher so the UI thread is not blocked.
        value = withContext(Dispatchers.IO) {
            // A missing asset or a decoding exception becomes null, which leaves only the base
            // color and tint visible.
            runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // The whole file is read into memory and the stream is closed before decoding
                    // starts.
                    val bytes = context.assets.open(assetPath).use { stream -> stream.readBytes() }
                    val source = ImageDecoder.createSource(ByteBuffer.wrap(bytes))
                    ImageDecoder.decodeBitmap(source).asImageBitmap()
                } else {
                    // BitmapFactory returns null for data it cannot decode, so the safe call
                    // passes that null through.
                    context.assets.open(assetPath).use { stream ->
                        BitmapFactory.decodeStream(stream)?.asImageBitmap()
                    }
                }
            }.getOrNull()
        }
    }
    return imageBitmap
}
