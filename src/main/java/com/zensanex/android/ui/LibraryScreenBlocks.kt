/*
 * Holds fixed composable content blocks as fields of one object, so each lambda is created once
 * and the same instance can be passed to any content slot. None of them captures state. The blocks
 * are full-width indeterminate progress rows for lazy lists, a white left chevron drawn on a
 * canvas, a white semibold label, and two plain labels for row slots.
 */
package com.zensanex.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

object LibraryScreenBlocks {
    /**
     * The receiver is LazyItemScope, so this block fits only as an item of a lazy list; the
     * indicator has no progress value, so it animates indefinitely.
     */
    internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }

    /**
     * Same content as the field above, kept as a separate instance.
     */
    internal val liveTvLoadingItem: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }

    internal val backChevron: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            // Left-pointing chevron drawn with two rounded strokes
            Canvas(modifier = Modifier.size(20.dp)) {
                // All coordinates are fractions of the 20 dp canvas. At 20 dp the stroke runs from
                // x 13.6, y 4.4 to x 5.6, y 10 and back to x 13.6, y 15.6, in dp, and the rounded
                // caps join the two lines at the tip.
                val strokeWidth = 2.8.dp.toPx()
                val centerY = size.height / 2f
                val startX = size.width * 0.68f
                val endX = size.width * 0.28f
                drawLine(
                    color = Color.White,
                    start = Offset(startX, size.height * 0.22f),
                    end = Offset(endX, centerY),
                    strokeWidth = strokeWidth,
                    cap = StrokeCap.Round,
                )
                drawLine(
                    color = Color.White,
                    start = Offset(endX, centerY),
                    end = Offset(startX, size.height * 0.78f),
                    strokeWidth = strokeWidth,
                    cap = StrokeCap.Round,
                )
            }
        }
    }

    internal val seriesBadge: @Composable () -> Unit = {
        Text(
            text = "Serie",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
            color = Color.White,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelLarge,
        )
    }

    internal val contactLabel: @Composable RowScope.() -> Unit = {
        Text("Contacto")
    }

    internal val signOutLabel: @Composable RowScope.() -> Unit = {
        Text("Cerrar sesion")
    }
}
