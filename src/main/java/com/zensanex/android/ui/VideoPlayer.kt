package com.zensanex.android.ui

import android.view.LayoutInflater
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.zensanex.android.R
import kotlinx.coroutines.delay
import okhttp3.OkHttpClient

// Closer than this to the end counts as finished: the checkpoint is cleared instead of saved.
private const val CHECKPOINT_END_MARGIN_MS = 5_000L
private const val SEEK_STEP_MS = 10_000L
private val PLAYBACK_SPEEDS = listOf(1f, 1.25f, 1.5f, 2f, 0.75f)

internal fun currentPlaybackPosition(exoPlayer: ExoPlayer): Long = exoPlayer.currentPosition.coerceAtLeast(0L)

internal fun playbackDuration(exoPlayer: ExoPlayer): Long =
    exoPlayer.duration.takeIf { it != C.TIME_UNSET }?.coerceAtLeast(0L) ?: 0L

internal fun persistPlaybackCheckpoint(
    videoId: String,
    positionMs: Long,
    durationMs: Long,
    savePlaybackCheckpoint: (String, Long, Long) -> Unit,
    clearPlaybackCheckpoint: (String) -> Unit,
) {
    when {
        durationMs > 0L && positionMs >= durationMs - CHECKPOINT_END_MARGIN_MS -> clearPlaybackCheckpoint(videoId)
        positionMs > 0L -> savePlaybackCheckpoint(videoId, positionMs, durationMs)
    }
}

/** An ExoPlayer that reads every URL through the given client, so the session cookie goes along. */
internal fun buildStreamingPlayer(context: android.content.Context, streamingHttpClient: OkHttpClient): ExoPlayer =
    ExoPlayer.Builder(context)
        .setMediaSourceFactory(DefaultMediaSourceFactory(OkHttpDataSource.Factory(streamingHttpClient)))
        .build()

/** The player's box: 16:9 in natural form, a short strip in compact form. */
internal fun playerSizeModifier(natural: Boolean): Modifier = if (natural) {
    Modifier.fillMaxWidth().aspectRatio(16f / 9f)
} else {
    Modifier.fillMaxWidth().height(72.dp)
}

@Composable
internal fun PlayerSurface(exoPlayer: ExoPlayer, modifier: Modifier) {
    AndroidView(
        factory = { context ->
            LayoutInflater.from(context).inflate(R.layout.player_view_texture, null).also { view ->
                view.findViewById<PlayerView>(R.id.player_view)?.useController = false
            }
        },
        update = { view -> view.findViewById<PlayerView>(R.id.player_view)?.player = exoPlayer },
        modifier = modifier.background(Color.Black)
    )
}

@Composable
internal fun VideoPlayer(renderState: PersistentPlayerRenderState, viewModel: AppViewModel) {
    val video = renderState.video
    var checkpointLoadState by remember(video.id) { mutableStateOf(PlaybackCheckpointLoadState(false, null)) }
    LaunchedEffect(video.id) {
        checkpointLoadState = PlaybackCheckpointLoadState(true, viewModel.getPlaybackCheckpoint(video.id))
    }
    Card(modifier = Modifier.fillMaxWidth()) {
        if (!checkpointLoadState.isLoaded) {
            Box(modifier = Modifier.fillMaxWidth().height(96.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else {
            LoadedVideoPlayer(renderState, checkpointLoadState.checkpoint?.positionMs ?: 0L, viewModel)
        }
    }
}

@Composable
private fun LoadedVideoPlayer(renderState: PersistentPlayerRenderState, checkpointPositionMs: Long, viewModel: AppViewModel) {
    val context = LocalContext.current
    val video = renderState.video
    val playbackState = remember { mutableStateOf(Player.STATE_IDLE) }
    val currentPositionMs = remember { mutableStateOf(0L) }
    val durationMs = remember { mutableStateOf(0L) }
    val savedPlaybackPositionMs = rememberSaveable(video.id) { mutableStateOf(checkpointPositionMs) }
    val savedPlayWhenReady = rememberSaveable(video.id) { mutableStateOf(renderState.autoPlayOnOpen) }
    val isPlaying = remember { mutableStateOf(false) }
    val playbackSpeed = remember { mutableStateOf(1f) }
    val playerErrorMessage = remember { mutableStateOf<String?>(null) }
    var seekFeedback by remember { mutableStateOf<SeekFeedback?>(null) }
    val currentSavePlaybackCheckpoint = rememberUpdatedState<(String, Long, Long) -> Unit>(viewModel::savePlaybackCheckpoint)
    val currentClearPlaybackCheckpoint = rememberUpdatedState<(String) -> Unit>(viewModel::clearPlaybackCheckpoint)
    val currentVideoId = rememberUpdatedState(video.id)

    val exoPlayer = remember(video.id, renderState.baseUrl) {
        buildStreamingPlayer(context, viewModel.streamingHttpClient).apply {
            setMediaItem(MediaItem.fromUri(video.resolvedPlayUrl(renderState.baseUrl)))
            if (savedPlaybackPositionMs.value > 0L) seekTo(savedPlaybackPositionMs.value)
            playWhenReady = savedPlayWhenReady.value
            prepare()
        }
    }
    DisposableEffect(exoPlayer) {
        val listener = VideoPlayerListener(
            exoPlayer, playbackState, currentPositionMs, durationMs, savedPlaybackPositionMs,
            currentClearPlaybackCheckpoint, currentVideoId, isPlaying, savedPlayWhenReady, playbackSpeed,
            playerErrorMessage
        )
        exoPlayer.addListener(listener)
        PlayerDisposable(exoPlayer, listener, savedPlaybackPositionMs, savedPlayWhenReady)
    }
    // Declared after the player's effect, so it is disposed first, while the player still answers.
    DisposableEffect(exoPlayer) {
        CheckpointDisposable(video, exoPlayer, currentSavePlaybackCheckpoint, currentClearPlaybackCheckpoint)
    }
    LaunchedEffect(exoPlayer, renderState.autoPlayRequestVersion) {
        if (renderState.autoPlayOnOpen) exoPlayer.play()
    }
    LaunchedEffect(exoPlayer, isPlaying.value) {
        while (isPlaying.value) {
            currentPositionMs.value = currentPlaybackPosition(exoPlayer)
            delay(500)
        }
    }
    LaunchedEffect(seekFeedback) {
        if (seekFeedback != null) {
            delay(800)
            seekFeedback = null
        }
    }
    fun seekBy(offsetMs: Long, feedback: SeekFeedback) {
        val duration = playbackDuration(exoPlayer)
        val target = (currentPlaybackPosition(exoPlayer) + offsetMs).coerceAtLeast(0L)
        exoPlayer.seekTo(if (duration > 0L) target.coerceAtMost(duration) else target)
        currentPositionMs.value = currentPlaybackPosition(exoPlayer)
        seekFeedback = feedback
    }

    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Box(modifier = playerSizeModifier(renderState.showExpandedDetails)) {
            PlayerSurface(exoPlayer, Modifier.matchParentSize())
            seekFeedback?.let { feedback ->
                Text(
                    feedback.label,
                    color = Color.White,
                    modifier = Modifier.align(feedback.alignment).padding(16.dp).background(Color(0x99000000)).padding(8.dp)
                )
            }
        }
        if (!renderState.showExpandedDetails) {
            Row(
                modifier = Modifier.fillMaxWidth().clickable(onClickLabel = "Abrir reproductor", onClick = viewModel::openSelectedVideoInNaturalView),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(video.playerTitle, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                Text("Abrir")
            }
            return@Column
        }
        Text(video.playerTitle, style = MaterialTheme.typography.titleMedium)
        Text(
            "${formatPlaybackTime(currentPositionMs.value)} / ${formatPlaybackTime(durationMs.value)}",
            style = MaterialTheme.typography.bodySmall
        )
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { seekBy(-SEEK_STEP_MS, SeekFeedback("-10 s", Alignment.CenterStart)) }) { Text("-10 s") }
            TextButton(onClick = {
                if (exoPlayer.playWhenReady) exoPlayer.pause() else exoPlayer.play()
            }) {
                Text(if (savedPlayWhenReady.value) "Pausar" else "Reproducir")
            }
            TextButton(onClick = { seekBy(SEEK_STEP_MS, SeekFeedback("+10 s", Alignment.CenterEnd)) }) { Text("+10 s") }
            TextButton(onClick = {
                val next = PLAYBACK_SPEEDS[(PLAYBACK_SPEEDS.indexOf(playbackSpeed.value) + 1) % PLAYBACK_SPEEDS.size]
                exoPlayer.setPlaybackSpeed(next)
            }) {
                Text("Velocidad ${playbackSpeed.value}x")
            }
        }
        playerErrorMessage.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Text(
            listOf(video.groupLabel, video.extension, video.durationLabel, video.resolutionLabel).joinToString(" · "),
            style = MaterialTheme.typography.bodySmall
        )
    }
}

private fun formatPlaybackTime(valueMs: Long): String {
    val totalSeconds = valueMs / 1000
    return "%d:%02d".format(totalSeconds / 60, totalSeconds % 60)
}
