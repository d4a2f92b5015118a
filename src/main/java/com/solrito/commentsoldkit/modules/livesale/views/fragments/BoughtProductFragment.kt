/*
 * Declares a fragment whose only member is a DataLakeService field, filled by Hilt's member
 * injection.
 */
package com.solrito.commentsoldkit.modules.livesale.views.fragments

import androidx.fragment.app.Fragment
import com.solrito.commentsoldkit.modules.events.DataLakeService
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/** Injected through the checked-in BoughtProductFragment_MembersInjector. */
@AndroidEntryPoint(Fragment::class)
class BoughtProductFragment : Hilt_BoughtProductFragment() {
    /**
     * Being lateinit, reading this before Hilt has injected it throws.
     */
    @Inject
    lateinit var dataLakeService: DataLakeService
}
