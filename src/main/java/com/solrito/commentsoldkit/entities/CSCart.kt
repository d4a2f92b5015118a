package com.solrito.commentsoldkit.entities

/** A bag: the drop-ship cart the shop serves, or the legacy single-shipment cart. */
interface CSCart {
    /**
     * Both bag shapes map these from deduced_balance and final_amount, so callers can read them
     * without knowing which bag they hold.
     */
    val deducedBalance: Double
    val finalAmount: Double
    val address: CSAddress?
}
