/*
 * Holds fixed composable blocks as fields of one object, so each lambda is created once. The
 * blocks are a column-scoped loading panel shown while an existing session is checked, and three
 * plain text labels.
 */
package com.zensanex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

object VideoAppBlocks {
    /**
     * The receiver is ColumnScope, so this belongs inside a column. The nested Column adds its own
     * 24 dp padding and spaces the spinner and heading 12 dp apart, aligned to the start edge.
     */
    internal val restoringSessionPanel: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            CircularProgressIndicator()
            Text(
                text = "Revisando si ya existe una sesion activa",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }

    internal val serverLabel: @Composable () -> Unit = {
        Text("Servidor")
    }

    internal val emailLabel: @Composable () -> Unit = {
        Text("Correo")
    }

    internal val passwordLabel: @Composable () -> Unit = {
        Text("Contrasena")
    }
}
