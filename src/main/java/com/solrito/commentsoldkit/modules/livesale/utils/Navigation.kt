package com.solrito.commentsoldkit.modules.livesale.utils

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/** Moves between the screens of a flow shown inside a host. */
interface Navigation {
    fun navigateTo(fragment: Fragment)
}

/** Shows each screen in [containerId] of [fragmentManager], the one before kept on the back stack. */
class NavigationDispatcher(private val fragmentManager: FragmentManager, private val containerId: Int) : Navigation {
    override fun navigateTo(fragment: Fragment) {
        // Back pops to the screen shown before rather than leaving the host. commit() runs the
        // change later, not before this call returns.
        fragmentManager.beginTransaction().replace(containerId, fragment).addToBackStack(null).commit()
    }
}

/** A host that gives its flows their Navigation. */
interface NavigationProvider {
    fun provideNavigation(): Navigation?
}
