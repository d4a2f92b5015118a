/*
 * Waitlist action screens share one layout: a text, a button and one shop call. The base fragment
 * fills the text and button from its "text" and "action" arguments. On a tap it runs the
 * subclass's request for "waitlistId" and hands the answer to the subclass's done. Each subclass's
 * newInstance sets those arguments and keeps the listener that its done notifies.
 */
package com.solrito.commentsoldkit.modules.waitlistauth

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.api.CSCallback
import com.solrito.commentsoldkit.api.CSService
import com.solrito.commentsoldkit.api.CSServiceManager
import com.solrito.commentsoldkit.entities.CSStatus
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/** A waitlist screen's one action: its text, its button, and the shop call the button makes. */
abstract class WaitlistActionFragment : Fragment() {

    @Inject
    lateinit var service: CSService
    @Inject
    lateinit var serviceManager: CSServiceManager

    /**
     * The subclass only builds the Call for the given id; the base class sends it through
     * serviceManager.
     */
    abstract fun request(waitlistId: Int): retrofit2.Call<CSStatus>

    /**
     * Receives the shop's answer, which may be null. Failed requests go to the toast in onError
     * and never reach done.
     */
    abstract fun done(status: CSStatus?)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_waitlist_action, container, false).apply {
            // requireArguments throws if the fragment was made without arguments, which is why
            // instances come from newInstance.
            findViewById<TextView>(R.id.waitlist_text).text = requireArguments().getString("text")
            findViewById<Button>(R.id.waitlist_action).apply {
                text = requireArguments().getString("action")
                setOnClickListener {
                    // The id is read at tap time, and getInt gives 0 if "waitlistId" is missing.
                    serviceManager.makeRequest(false, request(requireArguments().getInt("waitlistId")), object : CSCallback<CSStatus> {
                        override fun onSuccess(obj: CSStatus?) = done(obj)

                        override fun onError(ex: Throwable?) {
                            Toast.makeText(context, ex?.localizedMessage, Toast.LENGTH_LONG).show()
                        }
                    })
                }
            }
        }
}

/** Confirms taking a product off the waitlist; the shop removes the entry, then the listener hears. */
@AndroidEntryPoint(WaitlistActionFragment::class)
class WaitlistAuthDeleteFragment : Hilt_WaitlistAuthDeleteFragment() {

    interface Listener {
        fun onWaitlistRemoved()
    }

    /**
     * Kept in a field rather than in arguments, so a recreated fragment has no listener and its
     * done notifies no one.
     */
    private var listener: Listener? = null

    override fun request(waitlistId: Int) = service.removeFromWaitlist(waitlistId.toString())

    override fun done(status: CSStatus?) {
        // Only an explicitly successful status notifies; a null or failed answer stays silent.
        if (status?.isSuccessful == true) listener?.onWaitlistRemoved()
    }

    companion object {
        fun newInstance(waitlistId: Int, productName: String, listener: Listener): Fragment = WaitlistAuthDeleteFragment().apply {
            this.listener = listener
            // The product name goes into the prompt, e.g. "Remove Linen Shirt from your
            // waitlist?".
            arguments = bundleOf("waitlistId" to waitlistId, "text" to "Remove $productName from your waitlist?", "action" to "Remove")
        }
    }
}

/**
 * Stand-in for payment pre-authorization, which is billing and is not rebuilt: a button that asks
 * the shop, which answers not authorized unless a test's own call set it to; then the listener hears.
 */
@AndroidEntryPoint(WaitlistActionFragment::class)
class WaitlistAuthFragment : Hilt_WaitlistAuthFragment() {

    interface Listener {
        fun onPreAuthorization(isAuthorized: Boolean)
    }

    private var listener: Listener? = null

    override fun request(waitlistId: Int) = service.preauthorizeWaitlist(waitlistId.toString())

    override fun done(status: CSStatus?) {
        // Any answer that is not a success shows the shop's message, which is absent when the
        // status itself is null.
        if (status?.isSuccessful != true) Toast.makeText(context, status?.message, Toast.LENGTH_LONG).show()
        // The listener hears in every case: true only when isSuccessful is true, false for a
        // failed or null answer.
        listener?.onPreAuthorization(status?.isSuccessful == true)
    }

    companion object {
        fun newInstance(waitlistId: Int, title: String, listener: Listener): Fragment = WaitlistAuthFragment().apply {
            this.listener = listener
            arguments = bundleOf("waitlistId" to waitlistId, "text" to title, "action" to "Authorize (stand-in)")
        }
    }
}
