/*
 * Binds a product list fixed at construction to item_delivery rows: each bind looks views up by
 * id, joins the product's optional fields into one text block, and shows a tinted tracking link
 * only when a URL exists, handing its clicks to onTrackingClicked.
 */
package com.solrito.commentsoldkit.modules.historydetails

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.entities.DeliveryProduct
import com.solrito.commentsoldkit.modules.events.CSLogger
import com.solrito.commentsoldkit.utils.CSSettingsManager

/** An order's delivered products, each with its shipment's status, note and tracking link. */
class DeliveryDetailsAdapter(
    private val deliveryProducts: List<DeliveryProduct>,
    private val context: Context,
    private val settingsManager: CSSettingsManager,
    private val csLogger: CSLogger,
    private val onTrackingClicked: (String) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_delivery, parent, false)) {}

    override fun getItemCount() = deliveryProducts.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val product = deliveryProducts[position]
        val view = holder.itemView
        view.findViewById<TextView>(R.id.delivery_product).text = product.productName
        view.findViewById<TextView>(R.id.delivery_details).text =
            listOfNotNull(listOfNotNull(product.size, product.color).joinToString(" / ").ifEmpty { null },
                product.priceLabel, product.status, product.note).joinToString("\n")
        view.findViewById<TextView>(R.id.delivery_tracking).apply {
            // Color.parseColor throws IllegalArgumentException when the configured tint is not a
            // colour string it understands, so every bind needs a valid config.
            setTextColor(Color.parseColor(settingsManager.getAppConfig().colors.tint))
            visibility = if (product.trackingUrl == null) View.GONE else View.VISIBLE
            setOnClickListener { product.trackingUrl?.let(onTrackingClicked) }
        }
    }
}
