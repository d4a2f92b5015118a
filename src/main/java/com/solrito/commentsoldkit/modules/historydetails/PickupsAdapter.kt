/*
 * Shows one item_pickup row per PickupDetail in the list fixed at construction, with the location
 * name on top and the remaining fields joined below it.
 */
package com.solrito.commentsoldkit.modules.historydetails

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.entities.PickupDetail
import com.solrito.commentsoldkit.modules.events.CSLogger

/** An order's local pickups: where, the store's address, status and ready date. */
class PickupsAdapter(
    private val pickupDetails: List<PickupDetail>,
    private val context: Context,
    private val csLogger: CSLogger
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_pickup, parent, false)) {}

    override fun getItemCount() = pickupDetails.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val pickup = pickupDetails[position]
        holder.itemView.findViewById<TextView>(R.id.pickup_location).text = pickup.locationName
        holder.itemView.findViewById<TextView>(R.id.pickup_details).text =
            listOfNotNull(pickup.address, pickup.status, pickup.readyDate?.let { context.getString(R.string.pickup_ready, it) }).joinToString("\n")
    }
}
