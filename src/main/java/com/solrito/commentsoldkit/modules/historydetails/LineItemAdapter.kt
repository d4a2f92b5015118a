/*
 * Shows an order's price breakdown in a RecyclerView, one row per line item, with the label on one
 * side and the formatted amount on the other. Each row can show a provider badge, chosen by the
 * item's type. Rows labelled "total" are drawn in bold. The adapter only reads the list it is
 * given, so any changes to items, such as setting hideProviderBadge, must be made before binding.
 */
package com.solrito.commentsoldkit.modules.historydetails

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.databinding.ItemLineItemsBinding
import com.solrito.commentsoldkit.entities.DetailLineItem

class LineItemAdapter(private val lineItems: List<DetailLineItem>) : RecyclerView.Adapter<LineItemAdapter.LineItemViewHolder>() {


    inner class LineItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Bound once per holder and reused each time the holder is rebound to another item.
         */
        var binding = ItemLineItemsBinding.bind(itemView)
        fun bind(detailLineItem: DetailLineItem) {
            binding.lineItemHeader.text = detailLineItem.label
            binding.lineItemValue.text = detailLineItem.formatted

            // A "redo-return-coverage" item shows the Redo badge only when hideProviderBadge is
            // exactly false, so a null flag hides it. A "seel-gsp" item always shows the Seel
            // badge. Any other type, or a null type, hides the badge, so a recycled row does not
            // keep an earlier badge.
            detailLineItem.type?.let {
                if (it == "redo-return-coverage") {
                    binding.ivSeelOrRedoLogo.visibility =
                            if (detailLineItem.hideProviderBadge == false) View.VISIBLE else View.GONE
                    binding.ivSeelOrRedoLogo.setImageResource(R.drawable.powered_redo)
                } else if (it == "seel-gsp") {
                    binding.ivSeelOrRedoLogo.visibility = View.VISIBLE
                    binding.ivSeelOrRedoLogo.setImageResource(R.drawable.powered_seel)
                } else {
                    binding.ivSeelOrRedoLogo.visibility = View.GONE
                }
            } ?: run { binding.ivSeelOrRedoLogo.visibility = View.GONE }


            // The label match ignores case, so "Total" or "TOTAL" rows are bolded. Passing the
            // current typeface keeps its family and only changes the style; other rows, a recycled
            // Total row among them, are set back to normal.
            if (detailLineItem.label.equals("total", true)) {
                binding.lineItemHeader.setTypeface(binding.lineItemHeader.typeface, Typeface.BOLD)
                binding.lineItemValue.setTypeface(binding.lineItemValue.typeface, Typeface.BOLD)
            } else {
                binding.lineItemHeader.setTypeface(Typeface.create(binding.lineItemHeader.typeface, Typeface.NORMAL), Typeface.NORMAL)
                binding.lineItemValue.setTypeface(Typeface.create(binding.lineItemValue.typeface, Typeface.NORMAL), Typeface.NORMAL)
            }
        }
    }


    /**
     * Each row is inflated from item_line_items without being attached at once; RecyclerView
     * attaches it later.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LineItemViewHolder = LineItemViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_line_items, parent, false)
    )


    override fun getItemCount() = lineItems.size

    override fun onBindViewHolder(holder: LineItemViewHolder, position: Int) {
        holder.bind(lineItems[position])
    }
}
