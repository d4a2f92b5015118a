/*
 * Typed access to one line-item row: bind looks up the header, logo and value views inside the
 * row's root.
 */
package com.solrito.commentsoldkit.databinding

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.solrito.commentsoldkit.R

/** View binding of item_line_items.xml, written by hand in the shape the generator gives. */
class ItemLineItemsBinding private constructor(
    val root: View,
    val lineItemHeader: TextView,
    val ivSeelOrRedoLogo: ImageView,
    val lineItemValue: TextView
) {
    companion object {
        /**
         * Lookups stay inside rootView, so each row binds its own views.
         */
        @JvmStatic
        fun bind(rootView: View) = ItemLineItemsBinding(
            rootView, rootView.findViewById(R.id.line_item_header), rootView.findViewById(R.id.iv_seel_or_redo_logo),
            rootView.findViewById(R.id.line_item_value)
        )
    }
}
