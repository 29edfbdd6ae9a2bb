package com.zensanex.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import okhttp3.OkHttpClient

@Composable
internal fun LiveTvPlayer(
    renderState: PersistentLiveTvPlayerRenderState,
    streamingHttpClient: OkHttpClient,
    onOpen: () -> Unit
) {
    val context = LocalContext.current
    val channel = renderState.channel
    val playRequested = remember(channel.id) { mutableStateOf(renderState.autoPlayOnOpen) }
    val errorMessage = remember(channel.id) { mutableStateOf<String?>(null) }
    val exoPlayer = remember(channel.id, renderState.baseUrl) {
        buildStreamingPlayer(context, streamingHttpClient).apply {
            val mediaItem = MediaItem.Builder()
                .setUri(resolveServerUrl(renderState.baseUrl, channel.playUrl))
                .apply { if (channel.streamKind.equals("hls", ignoreCase = true)) setMimeType(MimeTypes.APPLICATION_M3U8) }
                .build()
            setMediaItem(mediaItem)
            playWhenReady = renderState.autoPlayOnOpen
            prepare()
        }
    }
    DisposableEffect(exoPlayer) {
        val listener = object : Player.Listener {
            override fun onPlayWhenReadyChanged(value: Boolean, reason: Int) {
                playRequested.value = value
            }

            override fun onPlayerError(error: PlaybackException) {
                errorMessage.value = error.localizedMessage?.takeIf { it.isNotBlank() }
                    ?: "No fue posible reproducir este canal."
            }
        }
        exoPlayer.addListener(listener)
        onDispose {
            exoPlayer.removeListener(listener)
            exoPlayer.release()
        }
    }
    LaunchedEffect(exoPlayer, renderState.autoPlayRequestVersion) {
        if (renderState.autoPlayOnOpen) exoPlayer.play()
    }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            PlayerSurface(exoPlayer, playerSizeModifier(renderState.showHeader))
            Row(
                modifier = if (renderState.showHeader) {
                    Modifier.fillMaxWidth()
                } else {
                    Modifier.fillMaxWidth().clickable(onClickLabel = "Abrir canal", onClick = onOpen)
                },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("En vivo: ${channel.name}", style = MaterialTheme.typography.titleSmall)
                    if (renderState.showHeader) {
                        Text(channelGroupText(channel), style = MaterialTheme.typography.bodySmall)
                    }
                }
                if (renderState.showHeader) {
                    TextButton(onClick = { if (exoPlayer.playWhenReady) exoPlayer.pause() else exoPlayer.play() }) {
                        Text(if (playRequested.value) "Pausar" else "Reproducir")
                    }
                } else {
                    Text("Abrir")
                }
            }
            errorMessage.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}
