/*
 * Extension shorthands that hide a view, freeing its space, or show it.
 */
package com.solrito.commentsoldkit.utils

import android.view.View

fun View.hide() {
    visibility = View.GONE
}

fun View.show() {
    visibility = View.VISIBLE
}
