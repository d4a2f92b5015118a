/*
 * Renders the checkout list in a RecyclerView: each DropShipItem picks one of three layouts by its
 * subclass, and binding fills that layout and routes clicks and switch changes to the four
 * callbacks. The holders are anonymous, so every bind looks its views up by id afresh.
 */
package com.solrito.commentsoldkit.modules.checkout.adapter.dropship

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.entities.CSOrder
import java.util.Locale

/** The bag's rows: options, shipments with their products, the free gift and the protection toggles. */
class DropShipAdapter(
    private val onOption: (titleRes: Int) -> Unit,
    private val onRemove: (CSOrder) -> Unit,
    private val onGift: () -> Unit,
    private val onProtection: (item: DropShipItem, isEnabled: Boolean) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var items: List<DropShipItem> = emptyList()
        set(value) {
            field = value
            // Any assignment, even of an equal list, redraws every row, since no diff is computed.
            notifyDataSetChanged()
        }

    override fun getItemCount() = items.size

    /**
     * The layout id doubles as the view type, so onCreateViewHolder inflates viewType directly;
     * Option, GiftWithPurchase and any other subclass get item_option.
     */
    override fun getItemViewType(position: Int) = when (items[position]) {
        is DropShipItem.Shipment -> R.layout.item_shipment
        is DropShipItem.DeliveryAssurance, is DropShipItem.RedoReturn -> R.layout.item_protection
        else -> R.layout.item_option
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        // Each branch must match the layout getItemViewType picked for its subclass, because the
        // bind helpers look up ids that only that layout has.
        when (val item = items[position]) {
            is DropShipItem.Option -> {
                // The title holds the string resource id as decimal text.
                val titleRes = item.title.toInt()
                bindOption(view, view.context.getString(titleRes), item.info) { onOption(titleRes) }
            }
            is DropShipItem.GiftWithPurchase -> bindOption(view, item.gwpTitle, view.context.getString(R.string.choose_gift)) { onGift() }
            is DropShipItem.Shipment -> bindShipment(view, item)
            is DropShipItem.DeliveryAssurance ->
                bindProtection(view, item, "${item.deliveryAssuranceLabel} ${item.deliveryAssurancePriceLabel}", item.deliveryAssuranceDescription, item.deliveryAssuranceIsSelected)
            is DropShipItem.RedoReturn ->
                bindProtection(view, item, "${item.redoReturnLabel} ${item.redoReturnPriceLabel}", item.redoReturnDescription, item.redoReturnIsSelected)
        }
    }

    private fun bindOption(view: View, title: String, info: String?, onClick: () -> Unit) {
        view.findViewById<TextView>(R.id.option_title).text = title
        view.findViewById<TextView>(R.id.option_info).text = info
        view.setOnClickListener { onClick() }
    }

    private fun bindShipment(view: View, item: DropShipItem.Shipment) {
        view.findViewById<TextView>(R.id.shipment_title).text =
            view.context.getString(item.shipmentTitle, item.shipmentPlace, item.shipmentSize)
        val products = view.findViewById<LinearLayout>(R.id.shipment_products)
        // A recycled holder still has the previous shipment's rows, so without this clear they
        // would pile up.
        products.removeAllViews()
        item.shipment.cartProducts.forEach { order ->
            val row = LayoutInflater.from(view.context).inflate(R.layout.item_shipment_product, products, false)
            // A map holding M and Red gives "M / Red" in the map's iteration order; a null or
            // empty map gives an empty string, which the next step drops.
            val variant = order.variantMap.orEmpty().values.joinToString(" / ")
            row.findViewById<TextView>(R.id.cart_product_text).text =
                listOfNotNull(order.productName, variant.ifEmpty { null }, order.price?.let { "$%.2f".format(Locale.US, it) }).joinToString("\n")
            row.findViewById<Button>(R.id.cart_product_remove).setOnClickListener { onRemove(order) }
            products.addView(row)
        }
    }

    private fun bindProtection(view: View, item: DropShipItem, label: String, description: String, isSelected: Boolean) {
        val switch = view.findViewById<SwitchCompat>(R.id.protection_switch)
        // Detaching first stops the bound isChecked from firing onProtection on a recycled row as
        // if the shopper had toggled it.
        switch.setOnCheckedChangeListener(null)
        switch.text = label
        switch.isChecked = isSelected
        switch.setOnCheckedChangeListener { _, isChecked -> onProtection(item, isChecked) }
        view.findViewById<TextView>(R.id.protection_description).text = description
    }
}
