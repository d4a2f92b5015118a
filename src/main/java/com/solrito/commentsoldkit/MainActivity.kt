/*
 * Launcher screen for trying the kit's flows. One button opens checkout, two open a product page
 * marked as reached from the feed or from the waitlist, and one fetches the customer's orders and
 * shows the newest in an order-details fragment. The activity is a Hilt entry point, so service
 * and serviceManager are injected by the time super.onCreate returns, before any click can use
 * them.
 */
package com.solrito.commentsoldkit

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import com.solrito.commentsoldkit.api.CSCallback
import com.solrito.commentsoldkit.api.CSService
import com.solrito.commentsoldkit.api.CSServiceManager
import com.solrito.commentsoldkit.entities.CustomerOrderDetail
import com.solrito.commentsoldkit.modules.checkout.CheckoutActivity
import com.solrito.commentsoldkit.modules.historydetails.OrderHistoryDetailsFragment
import com.solrito.commentsoldkit.modules.product.ProductActivity
import com.solrito.commentsoldkit.utils.CSTransitionHolderSingleton
import com.solrito.commentsoldkit.utils.CSTransitionSource
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/** The launcher: the shop's name, a button for each screen, and a container for the order details. */
@AndroidEntryPoint(AppCompatActivity::class)
class MainActivity : Hilt_MainActivity() {

    @Inject
    lateinit var service: CSService

    @Inject
    lateinit var serviceManager: CSServiceManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must precede the findViewById calls, which find nothing before a layout is set.
        setContentView(R.layout.activity_main)
        findViewById<View>(R.id.bag_button).setOnClickListener { startActivity(Intent(this, CheckoutActivity::class.java)) }
        findViewById<View>(R.id.last_order_button).setOnClickListener { showLastOrder() }
        findViewById<View>(R.id.open_product_button).setOnClickListener { openProduct(CSTransitionSource.FEED, "Feed") }
        findViewById<View>(R.id.open_waitlist_button).setOnClickListener { openProduct(CSTransitionSource.WAITLIST, "Waitlist") }
    }

    /** Opens the entered product as reached from [source]; a blank id marks the field and opens nothing. */
    private fun openProduct(source: CSTransitionSource, comingFrom: String) {
        val productId = findViewById<EditText>(R.id.product_id)
        // isBlank also rejects whitespace, so "  " sets the error and returns just like an empty
        // field; run lets the assignment serve as the return value.
        if (productId.text.isBlank()) return run { productId.error = getString(R.string.product_id_missing) }
        // The source is stored in the shared holder before startActivity, so it is already set
        // when the product screen is created.
        CSTransitionHolderSingleton.getInstance().setSource(source)
        startActivity(ProductActivity.newInstance(this, productId.text.toString(), comingFrom))
    }

    /** Loads the customer's orders and shows the newest in the container. */
    private fun showLastOrder() {
        serviceManager.makeRequest(false, service.getOrders(), object : CSCallback<List<CustomerOrderDetail>> {
            override fun onSuccess(obj: List<CustomerOrderDetail>?) {
                // A null body or an empty list both end in the no_orders toast; otherwise the
                // order with the greatest date is kept.
                val newest = obj?.maxByOrNull { it.date }
                    ?: return Toast.makeText(this@MainActivity, R.string.no_orders, Toast.LENGTH_LONG).show()
                val details = OrderHistoryDetailsFragment().apply { arguments = bundleOf("PAST_ORDER" to newest) }
                // replace swaps out any details shown by an earlier tap, and no back-stack entry
                // is added.
                supportFragmentManager.beginTransaction().replace(R.id.main_container, details).commit()
            }

            override fun onError(ex: Throwable?) {
                // For a non-2xx answer this is the HttpException built in CSServiceManager, whose
                // message carries the status code.
                Toast.makeText(this@MainActivity, ex?.localizedMessage, Toast.LENGTH_LONG).show()
            }
        })
    }
}
