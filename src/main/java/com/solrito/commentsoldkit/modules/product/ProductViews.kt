/*
 * Provides the smaller views and callbacks of the product page. VideoControlMenu keeps its own
 * mute and play flags, relabels its buttons, and reports each tap to a listener. VideoFragment
 * plays the fit video, sets the view model's video state to PLAYING once the player is ready, and
 * follows its mute LiveData. The runnable and the two waitlist listeners act directly on
 * ProductActivity's fields: its clip view, start time, player, sheet and view model.
 */
package com.solrito.commentsoldkit.modules.product

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.modules.livesale.utils.ExoPlayerHelper
import com.solrito.commentsoldkit.modules.livesale.viewmodel.PlayerTime
import com.solrito.commentsoldkit.modules.waitlistauth.WaitlistAuthDeleteFragment
import com.solrito.commentsoldkit.modules.waitlistauth.WaitlistAuthFragment
import com.solrito.commentsoldkit.utils.show
import io.embrace.android.embracesdk.Embrace

/** The fit video's mute and play buttons and the product's tag. */
class VideoControlMenu(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /**
     * Each callback receives the state after the tap has flipped it.
     */
    interface VideoControlMenuListener {
        fun mutePressed(isMuted: Boolean)
        fun playbackPressed(isPlaying: Boolean)
    }

    /**
     * Stays null until setVideoControlMenuListener is called; until then, taps only change the
     * labels.
     */
    private var listener: VideoControlMenuListener? = null
    private var isMuted = false
    private var isPlaying = false
    private val label = TextView(context)
    /**
     * The flag flips before the listener is called: when unmuted, a tap shows "unmute" and passes
     * true.
     */
    private val mute = Button(context).apply { setOnClickListener { setMuted(!isMuted); listener?.mutePressed(isMuted) } }
    private val play = Button(context).apply { setOnClickListener { setPlaying(!isPlaying); listener?.playbackPressed(isPlaying) } }

    init {
        addView(label)
        addView(mute)
        addView(play)
        // Starts unmuted and not playing, so both labels are set before the first tap.
        setMuted(false)
        setPlaying(false)
    }

    fun setVideoControlMenuListener(listener: VideoControlMenuListener) {
        this.listener = listener
    }

    fun showShopTheLookTag(tag: String) {
        label.text = tag
    }

    fun showFeaturedLiveTag() {
        label.setText(R.string.featured)
    }

    /**
     * Callers outside the menu can use this to match the player; it does not notify the listener.
     */
    fun setPlaying(isPlaying: Boolean) {
        this.isPlaying = isPlaying
        play.setText(if (isPlaying) R.string.pause else R.string.play)
    }

    fun setMuted(isMuted: Boolean) {
        this.isMuted = isMuted
        mute.setText(if (isMuted) R.string.unmute else R.string.mute)
    }
}

/** The product's fit video, played through ExoPlayerHelper; it tells the view model when it plays. */
class VideoFragment : Fragment() {

    private var player: ExoPlayerHelper? = null
    private var playerView: PlayerView? = null

    /**
     * The PlayerView is kept so hidePlayerView can hide it later.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        PlayerView(requireContext()).also { playerView = it }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The host activity must implement ProductViewModelProvider; otherwise this cast throws.
        val viewModel = (requireActivity() as ProductViewModelProvider).provideProductViewModel()
        player = ExoPlayerHelper(requireContext(), view as PlayerView, null, object : ExoPlayerHelper.ExoPlayerHelperListener {
            override fun onPlayerStateChanged(playbackState: Int) {
                // Only the ready state is reported; buffering and ended states leave videoState
                // unchanged.
                if (playbackState == Player.STATE_READY) viewModel.videoState.value = ProductViewModel.FitVideoState.PLAYING
            }

            override fun onPlayerError(errorMessage: String) = Embrace.getInstance().logError("Error playing video: $errorMessage")
            override fun onPlayerProgress(playerTime: PlayerTime) {}
        }).apply { setMediaURL(requireArguments().getString("url").orEmpty(), true, requireArguments().getBoolean("hls")) }
        // A null value counts as unmuted.
        viewModel.isVideoMuted.observe(viewLifecycleOwner) { muted -> if (muted == true) player?.mutePlayer() else player?.unmutePlayer() }
    }

    fun hidePlayerView() {
        // Pauses without releasing, so the player can still be used until the view is destroyed.
        player?.pausePlayer()
        playerView?.visibility = View.GONE
    }

    override fun onDestroyView() {
        player?.releasePlayer()
        // Cleared after release, so a later hidePlayerView leaves the player alone and only hides
        // the view.
        player = null
        super.onDestroyView()
    }

    companion object {
        /**
         * The URL may be null; it is then read back as null and replaced by an empty string in
         * onViewCreated.
         */
        fun newInstance(videoUrl: String?, isHLS: Boolean) = VideoFragment().apply { arguments = bundleOf("url" to videoUrl, "hls" to isHLS) }
    }
}

/** The bag button in the product's toolbar, with the bag's item count. */
class CartMenuItemView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    fun setBadge(count: Int) {
        // Replaces the whole text with the formatted badge string.
        text = context.getString(R.string.cart_badge, count)
    }
}

/** The add button: [update] shows it loading, done or locked, and may give it a new label. */
class AddItemButton(context: Context, attrs: AttributeSet?) : AppCompatButton(context, attrs) {
    fun update(isLoading: Boolean, isDone: Boolean, isLocked: Boolean, label: String?) {
        // Loading or locked disables the button; done only changes its selected look. For example,
        // locked and not loading still disables it.
        isEnabled = !isLoading && !isLocked
        isSelected = isDone
        // A null label keeps the current text.
        label?.let { text = it }
    }
}

/** Shows the PDP clip once it is ready, and marks when it began to show. */
class PostDelayedRunnable(private val activity: ProductActivity) : Runnable {
    override fun run() {
        activity.binding.productClipView.clipView.show()
        // Records the moment the clip became visible, in milliseconds.
        activity.startTime = System.currentTimeMillis()
        activity.exoPlayerHelper?.resumePlayer()
    }
}

/** Once the waitlist entry is removed, the sheet closes and the product page goes back. */
class RemoveWaitlistListener(private val activity: ProductActivity) : WaitlistAuthDeleteFragment.Listener {
    override fun onWaitlistRemoved() {
        // The sheet is dismissed first; the back navigation then happens through the goBackEvent
        // observer.
        activity.waitlistPreAuthSheet.dismiss()
        activity.productViewModel.goBackEvent.value = Unit
    }
}

/** Keeps the pre-authorization's answer for the add button, and closes the sheet. */
class WaitlistAuthCloseListener(private val activity: ProductActivity) : WaitlistAuthFragment.Listener {
    override fun onPreAuthorization(isAuthorized: Boolean) {
        // Stored in the shared transition singleton, so the result outlasts this sheet.
        activity.productViewModel.transitionSingleton.isPreAuthorized = isAuthorized
        activity.waitlistPreAuthSheet.dismiss()
    }
}
