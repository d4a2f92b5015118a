/*
 * Shows one past order, passed in the fragment arguments as a serialized CustomerOrderDetail.
 * onCreateView fills the header, then loadOrderDetails fills line items, pickups and the delivery
 * section, each through its own adapter. Tracking, return-portal and Seel links all open through
 * launchBrowserIntent. onResume reads a shared "gotoIndex" value from DataStorage to decide
 * whether to close the screen or open checkout.
 */
package com.solrito.commentsoldkit.modules.historydetails

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment

import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.databinding.ActivityOrderHistoryBinding
import com.solrito.commentsoldkit.entities.CustomerOrderDetail
import com.solrito.commentsoldkit.entities.DeliveryDetail
import com.solrito.commentsoldkit.entities.DeliveryProduct
import com.solrito.commentsoldkit.entities.DetailLineItem
import com.solrito.commentsoldkit.entities.PickupDetail
import com.solrito.commentsoldkit.modules.checkout.CheckoutActivity
import com.solrito.commentsoldkit.modules.events.CSLogger
import com.solrito.commentsoldkit.modules.events.EmbraceEventMessages
import com.solrito.commentsoldkit.services.data.DataStorage
import com.solrito.commentsoldkit.utils.CSSettingsManager
import com.solrito.commentsoldkit.utils.capitalizeWords

import dagger.hilt.android.AndroidEntryPoint

import io.embrace.android.embracesdk.Embrace

import java.util.Locale

import javax.inject.Inject

@AndroidEntryPoint(Fragment::class)
class OrderHistoryDetailsFragment : Hilt_OrderHistoryDetailsFragment() {
    lateinit var binding: ActivityOrderHistoryBinding

    @Inject
    lateinit var dataStorage: DataStorage

    @Inject
    lateinit var settingsManager: CSSettingsManager

    @Inject
    lateinit var csLogger: CSLogger

    /**
     * Passed to DeliveryDetailsAdapter so that tapping a shipment's tracking link opens its URL in
     * a browser.
     */
    private val onTrackingClicked: (String) -> Unit = { trackingUrl ->
        launchBrowserIntent(trackingUrl)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = ActivityOrderHistoryBinding.inflate(inflater, container, false)
        // The layout has a swipe-refresh container, but this screen only shows the order passed
        // in, so pull-to-refresh is turned off.
        binding.swipeRefresh.isEnabled = false
        // requireArguments throws if the fragment has no arguments. If the "PAST_ORDER" key is
        // missing, the cast gives null and the view is returned unfilled.
        val bundleOrderDetail = requireArguments().getSerializable("PAST_ORDER") as CustomerOrderDetail?
        bundleOrderDetail?.let { pastOrder ->
            pastOrder.returnsPortalInfo?.let { returnPortalInfo ->
                binding.tvInitiateReturn.visibility = View.VISIBLE
                binding.tvInitiateReturn.text = returnPortalInfo.label
                binding.tvInitiateReturn.setOnClickListener {
                    launchBrowserIntent(returnPortalInfo.url)
                }
            }

            binding.layoutHeader.dateValue.text = pastOrder.dateString()
            binding.layoutHeader.dateValue.textAlignment = View.TEXT_ALIGNMENT_CENTER
            binding.layoutHeader.statusValue.text = pastOrder.status
            binding.layoutHeader.statusValue.textAlignment = View.TEXT_ALIGNMENT_CENTER
            // Formatting with Locale.US keeps ASCII digits whatever the device locale; id 1234
            // shows as "#1234".
            binding.layoutHeader.orderNumber.text = String.format(Locale.US, "#%d", pastOrder.id)
            binding.layoutHeader.orderNumber.textAlignment = View.TEXT_ALIGNMENT_CENTER
            // Color.parseColor throws IllegalArgumentException if the configured tint is not a
            // valid colour string.
            binding.layoutHeader.dividerTop.setBackgroundColor(Color.parseColor(settingsManager.getAppConfig().colors.tint))
            loadOrderDetails(pastOrder)
        }
        return binding.root
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                requireActivity().onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        // The default of -1 matches neither case. A value of 1 closes the hosting activity. A
        // value of 100 opens checkout only when checkout is allowed, and it is reset to 0 first so
        // that coming back here does not open checkout again.
        if (dataStorage.getInt("gotoIndex", -1) == 1) {
            requireActivity().finish()
        } else if (dataStorage.getInt("gotoIndex", -1) == 100 &&
            settingsManager.allowCheckout()
        ) {
            dataStorage.setInt("gotoIndex", 0)
            Embrace.getInstance().startMoment(EmbraceEventMessages.Checkout.event)
            startActivityForResult(Intent(requireContext(), CheckoutActivity::class.java), 0)
        }
    }

    private fun loadOrderDetails(orderDetail: CustomerOrderDetail) {

        // Copies hideProviderBadge from the Redo coverage fee onto the matching line items before
        // the adapter is built, because LineItemAdapter reads it at bind time. Fees with a null
        // flag are skipped, and if several fees match, the last one wins.
        orderDetail.orderDetailPurchaseProtectionFees?.filter {
            it.type == "redo-return-coverage" && it.hideProviderBadge != null
        }?.forEach {detailPurchaseProtectionFees ->
            orderDetail.lineItems.filter {
                it.type == "redo-return-coverage"
            }.forEach { lineItem ->
                lineItem.hideProviderBadge = detailPurchaseProtectionFees.hideProviderBadge
            }
        }

        loadLineItems(orderDetail.lineItems)
        orderDetail.pickup?.let {
            if (!it.isEmpty()) {
                loadPickups(it)
            }
        }
        orderDetail.delivery?.let {
            loadDeliveries(it)
        }
    }

    private fun loadLineItems(lineItems: List<DetailLineItem>) {
        binding.rvLineItem.adapter = LineItemAdapter(lineItems)
    }

    private fun loadPickups(pickupDetails: List<PickupDetail>) {
        if (pickupDetails.isNotEmpty()) {
            binding.rvPickups.visibility = View.VISIBLE
            binding.rvPickups.adapter = PickupsAdapter(pickupDetails, requireContext(), csLogger)
        }
    }

    private fun loadDeliveries(deliveryDetail: DeliveryDetail) {
        binding.clDeliveries.clDeliveriesParent.visibility = View.VISIBLE
        deliveryDetail.address.let {
            // Missing parts become empty strings while the spaces and line breaks stay. With line2
            // null, for example, the second line is blank. The region is upper-cased with
            // Locale.ROOT, so "tx" becomes "TX".
            var address = "${it.line1?.let { line1 -> capitalizeWords(line1) } ?: ""} \n"
            address += it.line2?.let { line2 -> capitalizeWords(line2) } ?: ""
            address += "\n"
            address += "${it.city?.let { city -> capitalizeWords(city) } ?: ""} "
            address += "${it.region?.uppercase(Locale.ROOT) ?: ""} "
            address += "${it.postalCode ?: ""} "
            address += it.countryCode ?: ""
            binding.clDeliveries.tvDeliveryAddress.text = address
        }
        val purchaseProtectionFees = deliveryDetail.purchaseProtectionFees
        if (!purchaseProtectionFees.isNullOrEmpty()) {
            // Every "seel-gsp" entry rewrites the same header and link, so the last match is what
            // is shown.
            purchaseProtectionFees.forEach { protectionItem ->
                if (protectionItem.type == "seel-gsp") {
                    binding.clDeliveries.clSeelInfo.visibility = View.VISIBLE
                    binding.clDeliveries.tvSeelHeader.text = protectionItem.description
                    binding.clDeliveries.tvSeelLink.text = protectionItem.resolutionUrlLabel
                    binding.clDeliveries.tvSeelLink.setOnClickListener {
                        launchBrowserIntent(protectionItem.resolutionUrl)
                    }
                }
            }
        } else {
            // When there are no fees, only the header and link views are hidden; clSeelInfo itself
            // is not changed.
            binding.clDeliveries.tvSeelHeader.visibility = View.GONE
            binding.clDeliveries.tvSeelLink.visibility = View.GONE
        }

        val deliveryProducts = getDeliveryProducts(deliveryDetail)
        val deliveryDetailsAdapter = DeliveryDetailsAdapter(
            deliveryProducts,
            requireContext(),
            settingsManager,
            csLogger,
            onTrackingClicked
        )
        binding.rvDeliveries.adapter = deliveryDetailsAdapter
    }

    /**
     * Flattens shipments into one row per product, with each row carrying its shipment's id,
     * status, tracking URL and note. For example, two shipments with 3 and 1 products give 4 rows,
     * and the first three share shipment one's tracking URL. No shipments gives an empty list.
     */
    private fun getDeliveryProducts(deliveryDetail: DeliveryDetail) = mutableListOf<DeliveryProduct>().also { list ->
        deliveryDetail.shipments.forEach { deliveryShipment ->
            deliveryShipment.products.forEach { deliveryShipmentProduct ->
                list.add(
                    DeliveryProduct(
                        deliveryShipmentProduct.price,
                        deliveryShipmentProduct.priceLabel,
                        deliveryShipmentProduct.productId,
                        deliveryShipmentProduct.productName,
                        deliveryShipmentProduct.size,
                        deliveryShipmentProduct.color,
                        deliveryShipmentProduct.thumbnail,
                        deliveryShipment.id,
                        deliveryShipment.status,
                        deliveryShipment.trackingUrl,
                        deliveryShipment.note
                    )
                )
            }
        }
    }

    private fun launchBrowserIntent(url: String?) {
        // Only ActivityNotFoundException is caught; when no app can open the URL, a short toast is
        // shown instead.
        try {
            startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)))
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(requireContext(), R.string.unable_to_open_url, Toast.LENGTH_SHORT).show()
        }
    }
}
