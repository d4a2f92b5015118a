/*
 * Wraps one ExoPlayer, attached to the PlayerView in the constructor, and reports its state,
 * errors and progress to the listener. Nothing plays until setMediaURL loads media, and
 * releasePlayer ends the player for good. While it plays, a main-thread runnable reports position
 * and duration once a second.
 */
package com.solrito.commentsoldkit.modules.livesale.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.solrito.commentsoldkit.modules.livesale.viewmodel.PlayerTime

/** An ExoPlayer on [playerView]; [loadingView], when given, shows while it buffers. */
class ExoPlayerHelper(
    context: Context,
    private val playerView: PlayerView,
    private val loadingView: View?,
    private val listener: ExoPlayerHelperListener
) {
    interface ExoPlayerHelperListener {
        fun onPlayerStateChanged(playbackState: Int)
        fun onPlayerError(errorMessage: String)
        fun onPlayerProgress(playerTime: PlayerTime)
    }

    private val player = ExoPlayer.Builder(context).build()
    private val handler = Handler(Looper.getMainLooper())
    private val progress = object : Runnable {
        override fun run() {
            listener.onPlayerProgress(PlayerTime(player.currentPosition, player.duration))
            // Reposts itself every 1000 ms, so it runs until removed; duration is C.TIME_UNSET
            // until the media's length is known.
            handler.postDelayed(this, 1000)
        }
    }

    val isPlaying: Boolean
        get() = player.isPlaying

    val isMuted: Boolean
        get() = player.volume == 0f

    init {
        playerView.player = player
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                loadingView?.visibility = if (playbackState == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
                listener.onPlayerStateChanged(playbackState)
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Removing before posting keeps at most one progress loop alive when playing
                // toggles repeatedly.
                handler.removeCallbacks(progress)
                if (isPlaying) handler.post(progress)
            }

            // The message can be null, so the error code name is sent instead.
            override fun onPlayerError(error: PlaybackException) = listener.onPlayerError(error.message ?: error.errorCodeName)
        })
    }

    /** Plays [url] from the start, as HLS when it is or names an .m3u8 playlist; [playWhenReady] starts it at once. */
    fun setMediaURL(url: String, playWhenReady: Boolean, isHLS: Boolean = url.substringBefore('?').endsWith(".m3u8")) {
        val item = MediaItem.Builder().setUri(url)
        if (isHLS) item.setMimeType(MimeTypes.APPLICATION_M3U8)
        player.setMediaItem(item.build())
        player.prepare()
        player.playWhenReady = playWhenReady
    }

    fun pausePlayer() = player.pause()

    fun resumePlayer() = player.play()

    fun mutePlayer() {
        player.volume = 0f
    }

    fun unmutePlayer() {
        player.volume = 1f
    }

    fun releasePlayer() {
        // The progress loop stops first, since the runnable reads the player and would otherwise
        // keep posting after release.
        handler.removeCallbacks(progress)
        playerView.player = null
        player.release()
    }
}
