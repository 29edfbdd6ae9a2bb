/*
 * Tears down an ExoPlayer when its Compose effect leaves: it copies the position and
 * play-when-ready flag into MutableState holders, then detaches the listener and releases the
 * player.
 */
package com.zensanex.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerDisposable(
    private val exoPlayer: ExoPlayer,
    private val listener: Player.Listener,
    private val savedPlaybackPositionMs: MutableState<Long>,
    private val savedPlayWhenReady: MutableState<Boolean>
) : DisposableEffectResult {

    override fun dispose() {
        // Both reads come before release(), so the stored values are taken from the player while
        // it is still live.
        savedPlaybackPositionMs.value = currentPlaybackPosition(exoPlayer)
        savedPlayWhenReady.value = exoPlayer.playWhenReady
        exoPlayer.removeListener(listener)
        exoPlayer.release()
    }
}
