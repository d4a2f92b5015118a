/*
 * Shows the bag from BagViewModel's state and turns the shopper's taps into view-model calls. Each
 * published state goes to render, which redraws rows, totals and buttons, then hands the state's
 * one-time step to onStep, where dialogs open or the next call is made. Rows come from the
 * drop-ship cart through DropShipAdapter, whose option, delete, gift and toggle callbacks lead
 * back here or to the view model. Choices made in a dialog are kept in pendingGift, pendingOfferId
 * and enteredContact until the step that confirms them arrives.
 */
package com.solrito.commentsoldkit.modules.checkout

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.braintreepayments.api.ClientTokenCallback
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.entities.CSDropShipCart
import com.solrito.commentsoldkit.entities.CSProduct
import com.solrito.commentsoldkit.entities.CSSecondaryOfferResponse
import com.solrito.commentsoldkit.entities.CSVariant
import com.solrito.commentsoldkit.modules.checkout.BagState.Step
import com.solrito.commentsoldkit.modules.checkout.adapter.dropship.DropShipAdapter
import com.solrito.commentsoldkit.modules.checkout.adapter.dropship.DropShipItem
import com.solrito.commentsoldkit.modules.signin.SignInSheetFragment
import com.solrito.commentsoldkit.services.data.DataStorage
import com.solrito.commentsoldkit.utils.CSTransitionSource
import dagger.hilt.android.AndroidEntryPoint
import java.util.Locale
import javax.inject.Inject

/** The bag: its rows, totals and Place order; the billing hand-offs are plain stand-in dialogs. */
@AndroidEntryPoint(AppCompatActivity::class)
class CheckoutActivity : Hilt_CheckoutActivity() {

    /**
     * Holds the chosen payment source under DEFAULT_SOURCE.
     */
    @Inject
    lateinit var dataStorage: DataStorage

    private val viewModel: BagViewModel by viewModels()
    /**
     * The last lambda maps a fee row's toggle to the matching view-model update with that row's
     * id; other row types ignore it.
     */
    private val adapter = DropShipAdapter(::onOption, { viewModel.deleteOrder(it) }, ::onGift) { item, isEnabled ->
        when (item) {
            is DropShipItem.DeliveryAssurance -> viewModel.updateDeliveryGuarantee(isEnabled, item.deliveryAssuranceId)
            is DropShipItem.RedoReturn -> viewModel.updateRedoReturn(isEnabled, item.redoReturnId)
            else -> Unit
        }
    }
    /**
     * Makes the checkout-viewed event go out once per activity instance, on the first drop-ship
     * cart rendered.
     */
    private var checkoutViewed = false
    /**
     * Offer id chosen in the offer dialog, used when SECONDARY_OFFER_ADDED arrives.
     */
    private var pendingOfferId: Int? = null
    /**
     * Gift product and variant chosen, kept for the analytics event sent at GWP_ADDED.
     */
    private var pendingGift: Pair<CSProduct, CSVariant>? = null
    /**
     * Email, first name, last name and phone as entered, applied when CONTACT_INFO_SAVED arrives.
     */
    private var enteredContact: List<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_checkout)
        setTitle(R.string.bag_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<RecyclerView>(R.id.bag_list).let {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        }
        findViewById<Button>(R.id.place_order).apply {
            // A state list uses its first matching spec, so the disabled spec must come before the
            // empty one that matches everything; disabled gives light grey, enabled the tint
            // color.
            backgroundTintList = ColorStateList(arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
                intArrayOf(Color.LTGRAY, viewModel.getTintColor()))
            setTextColor(Color.WHITE)
            setOnClickListener {
                // The secondary offer is paid with the chosen card, so it is looked for only when a saved card is chosen.
                val state = viewModel.currentState
                // A slide error is only toasted and stops checkout; otherwise the flag is true
                // only when the default source equals a saved card's id, so a source of PAYPAL
                // gives false.
                viewModel.getSlideError()?.let(::toast) ?: viewModel.checkout(state.cards.any { it.cardID == state.defaultPaymentSource })
            }
        }
        findViewById<Button>(R.id.sign_in).setOnClickListener { viewModel.setShowSignInSheet() }
        // After the sign-in sheet reports a result, cart and cards are loaded again.
        supportFragmentManager.setFragmentResultListener(SignInSheetFragment.RESULT, this) { _, _ ->
            viewModel.loadCart()
            viewModel.loadPaymentMethods()
        }
        // LiveData hands the latest state to a new observer, so the first render needs no separate
        // call.
        viewModel.state.observe(this, ::render)
        with(viewModel) {
            loadCart()
            loadCurrentUser()
            loadPaymentMethods()
            loadCurrentPaymentMethod()
            getOrderNotes()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun render(state: BagState) {
        findViewById<View>(R.id.bag_progress).visibility = if (state.isLoading) View.VISIBLE else View.GONE
        // Place order stays disabled while a purchase is in process.
        findViewById<Button>(R.id.place_order).isEnabled = !state.isPurchaseInProcess
        findViewById<View>(R.id.sign_in).visibility = if (viewModel.isGuestMode()) View.VISIBLE else View.GONE
        (state.cart as? CSDropShipCart)?.let { cart ->
            val isEmpty = cart.shipments.all { it.cartProducts.isEmpty() }
            // isEmpty also holds when there are no shipments at all, since all on an empty list is
            // true.
            findViewById<View>(R.id.bag_empty).visibility = if (isEmpty) View.VISIBLE else View.GONE
            findViewById<View>(R.id.place_order).visibility = if (isEmpty) View.GONE else View.VISIBLE
            adapter.items = if (isEmpty) emptyList() else rows(cart, state)
            // A missing coupon counts as a zero discount; amounts go through money, so 3.5 shows
            // as $3.50.
            findViewById<TextView>(R.id.bag_totals).text = getString(R.string.totals, money(cart.subtotal.amount),
                money(cart.coupon?.discount ?: 0.0), money(cart.deducedBalance), money(cart.shippingTotal.amount),
                money(cart.tax.amount), money(cart.finalAmount))
            // The flag is set before the event is sent, so a later render does not send it again.
            if (!checkoutViewed) {
                checkoutViewed = true
                @Suppress("DEPRECATION")
                val source = intent.extras?.getSerializable("coming_from") as? CSTransitionSource ?: CSTransitionSource.UNKNOWN
                // The source comes from the coming_from extra, UNKNOWN when missing or of another
                // type; the cart id is that of the first product of the first shipment, or null.
                viewModel.viewCheckoutEvent(cart.shipments.firstOrNull()?.cartProducts?.firstOrNull()?.cartID, source,
                    cart.giftWithPurchase != null, null)
            }
        }
        // A message event is toasted before the step is handled.
        state.event?.getContentIfNotHandled()?.let(::toast)
        state.step.getContentIfNotHandled()?.let { onStep(state, it) }
    }

    private fun onStep(state: BagState, step: Step) {
        // Used by the Klarna and PayPal texts; without a cart it reads $0.00.
        val amount = money(state.cart?.finalAmount ?: 0.0)
        when (step) {
            Step.SIGN_IN_SHEET, Step.SIGN_IN_REQUIRED ->
                SignInSheetFragment().apply { arguments = bundleOf("fromLocation" to "Checkout") }
                    .show(supportFragmentManager, "SignIn Sheet Fragment")
            Step.CONTACT_INFO_SAVED -> {
                // The four values come out of the list in the order the form gave them; the cart
                // then reloads.
                enteredContact?.let { (email, first, last, phone) -> viewModel.setContactInfo(email, first, last, phone) }
                viewModel.loadCart()
            }
            Step.COUPON_APPLIED -> viewModel.loadCart()
            Step.GWP_ADDED -> {
                // The gift event is sent once, then the choice is dropped.
                pendingGift?.let { (product, variant) -> viewModel.addFreeGiftEvent(product, variant) }
                pendingGift = null
                viewModel.loadCart()
            }
            Step.SECONDARY_OFFER -> state.secondaryOffer?.let(::offerDialog)
            // Needs the offer id kept by offerDialog; with none, nothing happens.
            Step.SECONDARY_OFFER_ADDED -> pendingOfferId?.let { viewModel.finishSecondaryOfferCheckout(it) }
            // Only the first gift product is offered, in a cancellable dialog since no decline is
            // passed.
            Step.GWP_PRODUCTS -> state.gwpProducts?.firstOrNull()?.let { gift ->
                viewModel.viewProductEvent(gift)
                chooseVariant(gift, null) { variant ->
                    pendingGift = gift to variant
                    viewModel.selectGiftWithPurchaseSizeAndColor(variant.size.orEmpty(), variant.color.orEmpty())
                    viewModel.addGWPWithVariantsToCart(variant)
                }
            }
            Step.MISSING_ADDRESS -> {
                viewModel.resetPaymentProcessing()
                toast(getString(R.string.purchase_address_required))
            }
            // If completeKlarnaZeroPayment returns false, completeKlarnaCheckout runs instead.
            Step.KLARNA_READY -> standIn(getString(R.string.klarna_stand_in, amount), R.string.authorize) {
                if (!viewModel.completeKlarnaZeroPayment()) viewModel.completeKlarnaCheckout()
            }
            // A client token is fetched before the PayPal dialog opens; its failure toasts and
            // ends the purchase.
            Step.PAYPAL_READY -> viewModel.getClientTokenProvider().getClientToken(object : ClientTokenCallback {
                override fun onSuccess(clientToken: String) = standIn(getString(R.string.paypal_stand_in, amount), R.string.pay) {
                    viewModel.finishPayPalCheckout("paypal-nonce-$clientToken")
                }

                override fun onFailure(error: Exception) {
                    toast(error.localizedMessage ?: getString(R.string.payment_declined))
                    viewModel.resetPurchaseInProcess()
                }
            })
            Step.SEZZLE_APPROVED -> state.sezzleLink?.let { link ->
                standIn(getString(R.string.sezzle_stand_in, link.approvalUrl), R.string.approve) {
                    // A missing reference is sent as an empty string.
                    viewModel.finishCheckoutSezzle(link.reference.orEmpty())
                }
            }
            // All three mean the payment did not go through and share one message.
            Step.KLARNA_MISSING_TOKEN, Step.SEZZLE_DECLINED, Step.FAILED -> toast(getString(R.string.payment_declined))
            Step.SUCCEEDED -> {
                // A guest's next bag starts from a new guest token.
                if (viewModel.isGuestMode()) viewModel.refreshGuestToken()
                // checkoutSucceededState sets the summary together with SUCCEEDED; the dialog can
                // only be left through Done, which closes the bag.
                AlertDialog.Builder(this)
                    .setMessage(getString(R.string.order_placed, state.checkoutSummary!!.order.orderId))
                    .setCancelable(false)
                    .setPositiveButton(R.string.done) { _, _ -> finish() }
                    .show()
            }
            Step.ERROR -> state.error?.localizedMessage?.let(::toast)
            else -> Unit
        }
    }

    /**
     * Row order: contact, one numbered row per shipment (index + 1 of the shipment count), the
     * gift, the known fees, then payment, coupon, store credit and notes.
     */
    private fun rows(cart: CSDropShipCart, state: BagState): List<DropShipItem> {
        // No credit row until the balance is loaded; e.g. a balance of 20 with nothing deduced
        // gives the apply text with $20.00, while any deduction shows the amount applied.
        val credit = state.storeCreditBalance?.let {
            if (cart.deducedBalance > 0) getString(R.string.store_credit_applied, money(cart.deducedBalance))
            else getString(R.string.store_credit_apply, money(it.balance))
        }
        // Fees of any other type get no row.
        val fees = cart.purchaseProtectionFees.orEmpty().mapNotNull { fee ->
            when (fee.type) {
                "seel-gsp" -> DropShipItem.DeliveryAssurance(fee.id, fee.type, fee.label, fee.priceLabel, fee.description,
                    fee.isSelected, fee.informationUrl, fee.hideProviderBadge)
                "redo-return-coverage" -> DropShipItem.RedoReturn(fee.id, fee.type, fee.label, fee.priceLabel, fee.description,
                    fee.isSelected, fee.informationUrl, fee.hideProviderBadge)
                else -> null
            }
        }
        return listOf(DropShipItem.Option(cart.customer?.contactInformation?.displayText, optionTitle = R.string.contact_info_title)) +
            cart.shipments.mapIndexed { index, shipment -> DropShipItem.Shipment(shipment, R.string.shipment_title, index + 1, cart.shipments.size) } +
            listOfNotNull(cart.giftWithPurchase?.let { DropShipItem.GiftWithPurchase(it.title, it.image) }) +
            fees +
            listOfNotNull(
                DropShipItem.Option(paymentLabel(state), optionTitle = R.string.payment_title),
                DropShipItem.Option(cart.coupon?.name ?: getString(R.string.add_coupon), optionTitle = R.string.coupon_title),
                credit?.let { DropShipItem.Option(it, optionTitle = R.string.store_credit_title) },
                DropShipItem.Option(state.orderNotes, optionTitle = R.string.order_notes_title)
            )
    }

    /** The payment sources a shopper can choose: the saved cards, PayPal when enabled, Klarna and Sezzle. */
    private fun paymentSources(state: BagState): List<Pair<String, String>> =
        state.cards.map { it.label to it.cardID } +
            (if (viewModel.getAppConfig().isPaypalEnabled) listOf("PayPal" to "PAYPAL") else emptyList()) +
            listOf("Klarna" to "KLARNA", "Sezzle" to "SEZZLE")

    /**
     * E.g. KLARNA shows Klarna; a source found in no entry of the list shows as its raw id.
     */
    private fun paymentLabel(state: BagState): String = when (val source = state.defaultPaymentSource) {
        null, "notSet" -> getString(R.string.purchase_payment_required)
        else -> paymentSources(state).firstOrNull { it.second == source }?.first ?: source
    }

    /**
     * titleRes is the tapped option row's title, which tells the rows apart.
     */
    private fun onOption(titleRes: Int) {
        val state = viewModel.currentState
        when (titleRes) {
            R.string.contact_info_title -> {
                val user = state.currentUser
                // Prefilled from the loaded user; each field comes back trimmed, empty ones as
                // empty strings.
                form(R.string.contact_info_title, R.string.save, R.string.email to user?.email, R.string.first_name to user?.firstName,
                    R.string.last_name to user?.lastName, R.string.phone_number to user?.phoneNumber) { (email, first, last, phone) ->
                    enteredContact = listOf(email, first, last, phone)
                    // A blank phone is passed as null; the other three as typed.
                    viewModel.validateEmail(email, first, last, phone.ifBlank { null })
                }
            }
            R.string.payment_title -> {
                val sources = paymentSources(state)
                // The tapped index maps back into sources, so labels and ids come from one list.
                AlertDialog.Builder(this).setTitle(R.string.payment_title)
                    .setItems(sources.map { it.first }.toTypedArray()) { _, which ->
                        val source = sources[which].second
                        dataStorage.setString("DEFAULT_SOURCE", source)
                        viewModel.getDatalakeService().updatePaymentProcessor(source)
                        viewModel.loadCurrentPaymentMethod()
                    }.show()
            }
            R.string.coupon_title -> {
                val coupon = (state.cart as? CSDropShipCart)?.coupon?.name
                // Remove appears only when a coupon is applied; the form's one value is the code.
                form(R.string.coupon_title, R.string.apply, R.string.coupon_code to null, remove = coupon?.let { { viewModel.removeCoupon(it) } }) { (code) ->
                    viewModel.addCouponCode(code)
                }
            }
            R.string.store_credit_title -> viewModel.tapStoreCreditAmountText()
            R.string.order_notes_title -> form(R.string.order_notes_title, R.string.save, R.string.order_notes_title to state.orderNotes) { (notes) ->
                viewModel.updateOrderNotes(notes)
            }
        }
    }

    private fun onGift() {
        // A bag without a gift passes null.
        viewModel.getGWPProductWithId((viewModel.currentState.cart as? CSDropShipCart)?.giftWithPurchase?.productId)
    }

    private fun offerDialog(offer: CSSecondaryOfferResponse) {
        // An offer without product details opens nothing.
        val product = offer.productDetails ?: return
        // Declining calls finishCheckout without the offer; choosing records the selection and
        // keeps the offer id for SECONDARY_OFFER_ADDED.
        chooseVariant(product, offer.offerDetails?.title, onDecline = { viewModel.finishCheckout() }) { variant ->
            viewModel.selectSecondaryOfferSizeAndColor(variant.size.orEmpty(), variant.color.orEmpty())
            pendingOfferId = offer.offerDetails?.id
            viewModel.addSecondaryOfferToCart(product, variant.id)
        }
    }

    /** A list of the product's variants in stock; [onDecline] adds a No thanks button. */
    private fun chooseVariant(product: CSProduct, title: String?, onDecline: (() -> Unit)? = null, onChoose: (CSVariant) -> Unit) {
        // Only variants in stock; labels are built from this filtered list, so the tapped index
        // picks the matching variant.
        val variants = product.inventory.filter { it.quantity > 0 }
        // Null parts are skipped; e.g. a product Tee with colour Red, size M and price 12.0 gives
        // Tee · Red · M · $12.00.
        val labels = variants.map { listOfNotNull(product.productName, it.color, it.size, money(it.price)).joinToString(" · ") }
        // Cancellable only without a decline button, so an offer has to be answered.
        AlertDialog.Builder(this).setTitle(title ?: product.productName).setCancelable(onDecline == null)
            .setItems(labels.toTypedArray()) { _, which -> onChoose(variants[which]) }
            .apply { onDecline?.let { setNegativeButton(R.string.no_thanks) { _, _ -> it() } } }
            .show()
    }

    /** A dialog of text fields (hint to value); [onSave] gets their texts in order. */
    private fun form(title: Int, save: Int, vararg fields: Pair<Int, String?>, remove: (() -> Unit)? = null, onSave: (List<String>) -> Unit) {
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Fields are added in the order given, which is the order onSave gets their texts.
        val edits = fields.map { (hint, value) -> EditText(this).apply { setHint(hint); setText(value) }.also(layout::addView) }
        // Cancel only closes the dialog; the texts are trimmed before onSave.
        AlertDialog.Builder(this).setTitle(title).setView(layout)
            .setPositiveButton(save) { _, _ -> onSave(edits.map { it.text.toString().trim() }) }
            .setNegativeButton(R.string.cancel, null)
            .apply { remove?.let { setNeutralButton(R.string.remove) { _, _ -> it() } } }
            .show()
    }

    /** The stand-in for a billing provider's own sheet: it asks, and the shop decides the payment. */
    private fun standIn(message: String, positive: Int, onConfirm: () -> Unit) {
        // Not cancellable, so the purchase ends only through a button: confirm goes on, Cancel
        // resets purchase in process.
        AlertDialog.Builder(this).setMessage(message).setCancelable(false)
            .setPositiveButton(positive) { _, _ -> onConfirm() }
            .setNegativeButton(R.string.cancel) { _, _ -> viewModel.resetPurchaseInProcess() }
            .show()
    }

    /**
     * Locale.US keeps the point as decimal separator whatever the device locale.
     */
    private fun money(amount: Double) = "$%.2f".format(Locale.US, amount)

    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()
}
