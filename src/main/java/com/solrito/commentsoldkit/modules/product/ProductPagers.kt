/*
 * Holds the pagers and lists of the product page. The view pager's adapter gives each product page
 * only its position; the ProductPageFragment then reads the product at that position from the
 * host's ProductViewModel, so the adapter's list and the view model's products must stay in the
 * same order. Colour and size taps go to the view model, whose published Triple drives which
 * buttons are highlighted. The tab list follows the pager through a data-set observer, and the
 * photo banner loads each image with FillViewsPagerAdapterFunction.
 */
package com.solrito.commentsoldkit.modules.product

import android.database.DataSetObserver
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.entities.CSProduct
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.URL

/** One page per product of the set shown. */
@Suppress("DEPRECATION")
class ProductViewPagerAdapter(fm: FragmentManager, val products: ArrayList<CSProduct>) :
    FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * Refills the same list the pager reads. getCount reflects the new size only after the pager
     * is notified, and this method leaves that to its caller.
     */
    fun addProducts(products: List<CSProduct>) {
        this.products.clear()
        this.products.addAll(products)
    }

    override fun getCount() = products.size

    /**
     * Only the index goes in the arguments; the fragment looks the product up again when its view
     * is created.
     */
    override fun getItem(position: Int): Fragment = ProductPageFragment().apply { arguments = bundleOf("position" to position) }
}

/** A product's name, description and its colour and size choices, which go to the host's ProductViewModel. */
class ProductPageFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_product_page, container, false)
        // The host activity must implement ProductViewModelProvider; otherwise this cast throws.
        val viewModel = (requireActivity() as ProductViewModelProvider).provideProductViewModel()
        // When the view model has no products, or none at this position, the page is left blank.
        val product = viewModel.products.value?.getOrNull(requireArguments().getInt("position")) ?: return view
        view.findViewById<TextView>(R.id.product_name).text = product.productName
        view.findViewById<TextView>(R.id.product_description).text = product.description
        val colors = choices(view.findViewById(R.id.product_colors), product.allColors, viewModel::updateSelectedColor)
        val sizes = choices(view.findViewById(R.id.product_sizes), product.allSizes, viewModel::updateSelectedSize)
        // Every page observes the same Triple. Only the page whose product is the current one,
        // compared by identity, gets the chosen colour and size; the other pages get null, which
        // clears their highlight.
        viewModel.selectedColorSelectedSizeAndCurrentProduct.observe(viewLifecycleOwner) { (color, size, current) ->
            highlight(colors, color.takeIf { current === product })
            highlight(sizes, size.takeIf { current === product })
        }
        return view
    }

    /** A button per value, each handing its value to [onChoose]. */
    private fun choices(row: LinearLayout, values: List<String>, onChoose: (String) -> Unit) = row.apply {
        // Adds to whatever the row already holds, so each view creation must start from a freshly
        // inflated row.
        values.forEach { value ->
            addView(Button(context).apply {
                text = value
                setBackgroundResource(R.drawable.selectable_background)
                setOnClickListener { onChoose(value) }
            })
        }
    }

    /** Shows selected the button of the view model's [chosen] value, and no other. */
    private fun highlight(row: LinearLayout, chosen: String?) {
        // The match ignores case, so "Red" selects a button labelled "red". A null choice matches
        // nothing and clears every button.
        for (i in 0 until row.childCount) (row.getChildAt(i) as Button).let { it.isSelected = it.text.toString().equals(chosen, true) }
    }
}

/** One tab per product of a shop-the-look set; a tab turns the pager to its product. */
class ProductTabAdapter(private val viewPager: ViewPager, private val listener: TabsAdapterListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface TabsAdapterListener {
        fun getTabProducts(): List<CSProduct>
    }

    init {
        // Only the pager adapter set at construction time is observed; if none is set yet, the
        // tabs are never notified.
        viewPager.adapter?.registerDataSetObserver(object : DataSetObserver() {
            override fun onChanged() = notifyDataSetChanged()
        })
    }

    /**
     * The count comes from the listener on each call, so it must agree with the pager's pages for
     * a tap to reach the right product.
     */
    override fun getItemCount() = listener.getTabProducts().size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_product_tab, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as TextView).text = listener.getTabProducts()[position].productName
        // The position is read when the tap happens, so a holder that has moved still turns the
        // pager to its current page.
        holder.itemView.setOnClickListener { viewPager.currentItem = holder.bindingAdapterPosition }
    }
}

/** The product's photos, one page each. */
class ProductBannerAdapter(private val product: CSProduct, private val fillFunction: FillViewsPagerAdapterFunction) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount() = product.photos.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = object : RecyclerView.ViewHolder(
        ImageView(parent.context).apply {
            // Each page fills the banner and crops the photo to cover it.
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            scaleType = ImageView.ScaleType.CENTER_CROP
        }) {}

    /**
     * Loading is left to fillFunction, which also guards against a view being reused while its
     * image is loading.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = fillFunction.fill(holder.itemView as ImageView, position)
}

/** Fills a banner page with the product's photo at that position, fetched and decoded off the main thread. */
class FillViewsPagerAdapterFunction(private val product: CSProduct, private val activity: ProductActivity) {

    fun fill(view: ImageView, position: Int) {
        val url = product.photos[position].mediaURL
        // The URL is kept on the view so a late result can tell whether the view has since been
        // bound to another photo.
        view.tag = url
        // Runs in the activity's lifecycle scope, so a pending load is cancelled when the activity
        // is destroyed.
        activity.lifecycleScope.launch {
            // Any failure to open or decode the image gives null rather than throwing.
            val bitmap = withContext(Dispatchers.IO) { runCatching { URL(url).openStream().use(BitmapFactory::decodeStream) }.getOrNull() }
            // A stale result is dropped. A failed load for the current URL sets a null bitmap,
            // which clears the image.
            if (view.tag == url) view.setImageBitmap(bitmap)
        }
    }
}
