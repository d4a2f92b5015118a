/*
 * Gson model of the single-shipment cart: a flat product list with coupon, pickup and address
 * flags and totals, exposed through getters only. The three CSCart values are read from
 * deduced_balance, final_amount and address. It has no setters; Gson writes the private fields
 * directly.
 */
package com.solrito.commentsoldkit.entities;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/** The single-shipment cart of the older checkout; Java for its getIsLocal() getter. */
public class CSLegacyCart implements CSCart {
    /**
     * Java's implicit no-arg constructor lets Gson run these initializers, so a cart whose JSON
     * lacks products has an empty list, not null.
     */
    private List<CSOrder> products = new ArrayList<>();
    private String email = "";
    private String coupon;
    @SerializedName("is_local_pickup_enabled")
    private boolean isLocalPickupEnabled;
    @SerializedName("is_local")
    private boolean isLocal;
    @SerializedName("is_address_set")
    private boolean isAddressSet;
    /**
     * subTotal and shippingCharged are boxed and stay null when absent, while the primitive totals
     * below fall back to 0.0.
     */
    @SerializedName("sub_total")
    private Double subTotal;
    @SerializedName("shipping_charged")
    private Double shippingCharged;
    @SerializedName("tax_total")
    private double taxTotal;
    @SerializedName("coupon_discount")
    private double couponDiscount;
    @SerializedName("deduced_balance")
    private double deducedBalance;
    @SerializedName("final_amount")
    private double finalAmount;
    private CSAddress address;

    public List<CSOrder> getProducts() {
        return products;
    }

    public String getEmail() {
        return email;
    }

    public String getCoupon() {
        return coupon;
    }

    public boolean isLocalPickupEnabled() {
        return isLocalPickupEnabled;
    }

    /**
     * Kotlin sees this getter as the property isLocal.
     */
    public boolean getIsLocal() {
        return isLocal;
    }

    public boolean isAddressSet() {
        return isAddressSet;
    }

    public Double getSubTotal() {
        return subTotal;
    }

    public Double getShippingCharged() {
        return shippingCharged;
    }

    public double getTaxTotal() {
        return taxTotal;
    }

    public double getCouponDiscount() {
        return couponDiscount;
    }

    @Override
    public double getDeducedBalance() {
        return deducedBalance;
    }

    @Override
    public double getFinalAmount() {
        return finalAmount;
    }

    @Override
    public CSAddress getAddress() {
        return address;
    }
}
