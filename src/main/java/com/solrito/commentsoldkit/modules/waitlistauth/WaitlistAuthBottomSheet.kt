/*
 * Shows one waitlist screen fragment inside a bottom-sheet dialog. The caller passes the content
 * and two display flags to prepareContentToShow before the sheet's view is made. onCreateView uses
 * the toolbar flag to show or hide the close control. onViewCreated then places the content in the
 * container and, when the max-height flag is set, opens the sheet fully expanded.
 */
package com.solrito.commentsoldkit.modules.waitlistauth

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.solrito.commentsoldkit.R

/** A bottom sheet that shows one waitlist screen in its container. */
class WaitlistAuthBottomSheet : BottomSheetDialogFragment() {

    /**
     * These are plain fields rather than arguments, so a sheet the system recreates starts with
     * null content and both flags false.
     */
    private var content: Fragment? = null
    private var isMaxHeight = false
    private var isToolbarRequired = false

    fun prepareContentToShow(fragment: Fragment, isMaxHeight: Boolean, isToolbarRequired: Boolean) {
        content = fragment
        this.isMaxHeight = isMaxHeight
        this.isToolbarRequired = isToolbarRequired
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.sheet_waitlist_auth, container, false).apply {
            findViewById<View>(R.id.sheet_close).apply {
                visibility = if (isToolbarRequired) View.VISIBLE else View.GONE
                setOnClickListener { dismiss() }
            }
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        content?.let { childFragmentManager.beginTransaction().replace(R.id.container, it).commit() }
        if (isMaxHeight) (dialog as? BottomSheetDialog)?.behavior?.state = BottomSheetBehavior.STATE_EXPANDED
    }
}
