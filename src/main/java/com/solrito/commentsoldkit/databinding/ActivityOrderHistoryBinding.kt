/*
 * Hand-written view bindings for the order history screen and its two included layouts. inflate
 * builds the view tree and bind looks each id up once, so callers reach views through typed
 * fields. The screen binding hands the header and deliveries includes to their own bind, which
 * search only inside the included root.
 */
package com.solrito.commentsoldkit.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.solrito.commentsoldkit.R

/** View binding of activity_order_history.xml, written by hand in the shape the generator gives. */
class ActivityOrderHistoryBinding private constructor(
    val root: SwipeRefreshLayout,
    val swipeRefresh: SwipeRefreshLayout,
    val layoutHeader: LayoutOrderHeaderBinding,
    val rvLineItem: RecyclerView,
    val rvPickups: RecyclerView,
    val clDeliveries: LayoutOrderDeliveriesBinding,
    val rvDeliveries: RecyclerView,
    val tvInitiateReturn: TextView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ActivityOrderHistoryBinding {
            // Inflating with attachToRoot false still lets the parent supply layout params, and
            // returns the layout's own root rather than the parent, which bind needs.
            val root = inflater.inflate(R.layout.activity_order_history, parent, false)
            // With a null parent, attachToParent true attaches nothing and raises no error.
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(rootView: View) = ActivityOrderHistoryBinding(
            rootView as SwipeRefreshLayout, rootView,
            LayoutOrderHeaderBinding.bind(rootView.findViewById(R.id.layout_header)),
            rootView.findViewById(R.id.rv_line_item),
            rootView.findViewById(R.id.rv_pickups),
            LayoutOrderDeliveriesBinding.bind(rootView.findViewById(R.id.cl_deliveries)),
            rootView.findViewById(R.id.rv_deliveries),
            rootView.findViewById(R.id.tv_initiate_return)
        )
    }
}

/** View binding of layout_order_header.xml (included as layout_header). */
class LayoutOrderHeaderBinding private constructor(
    val root: View,
    val dividerTop: View,
    val orderNumber: TextView,
    val statusValue: TextView,
    val dateValue: TextView
) {
    companion object {
        /**
         * Takes the view found by the layout_header include id; the four lookups search within it.
         */
        @JvmStatic
        fun bind(rootView: View) = LayoutOrderHeaderBinding(
            rootView, rootView.findViewById(R.id.divider_top), rootView.findViewById(R.id.order_number),
            rootView.findViewById(R.id.status_value), rootView.findViewById(R.id.date_value)
        )
    }
}

/** View binding of layout_order_deliveries.xml (included as cl_deliveries). */
class LayoutOrderDeliveriesBinding private constructor(
    val root: View,
    val clDeliveriesParent: View,
    val tvDeliveryAddress: TextView,
    val clSeelInfo: View,
    val tvSeelHeader: TextView,
    val tvSeelLink: TextView
) {
    companion object {
        /**
         * root and clDeliveriesParent are the same view, the include's root.
         */
        @JvmStatic
        fun bind(rootView: View) = LayoutOrderDeliveriesBinding(
            rootView, rootView, rootView.findViewById(R.id.tv_delivery_address), rootView.findViewById(R.id.cl_seel_info),
            rootView.findViewById(R.id.tv_seel_header), rootView.findViewById(R.id.tv_seel_link)
        )
    }
}
