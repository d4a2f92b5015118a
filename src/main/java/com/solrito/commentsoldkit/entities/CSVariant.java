package com.solrito.commentsoldkit.entities;

import com.google.gson.annotations.SerializedName;

import java.util.LinkedHashMap;
import java.util.Map;

/** One colour and size of a product; Java getters, like CSProduct. */
public class CSVariant {
    /**
     * Filled by Gson from the shop's JSON; missing numbers stay 0 and missing strings null.
     */
    private int id;
    @SerializedName("product_id")
    private int productID;
    private String color;
    private String size;
    private int quantity;
    private double price;

    public int getId() {
        return id;
    }

    public int getProductID() {
        return productID;
    }

    public String getColor() {
        return color;
    }

    public String getSize() {
        return size;
    }

    public int getQuantity() {
        return quantity;
    }

    public double getPrice() {
        return price;
    }

    public String getPriceString() {
        return CSProduct.price(price, false);
    }

    /** The variant as analytics events name it: its colour and size, where set. */
    public Map<String, String> getEventVariantMap() {
        // LinkedHashMap keeps colour before size in the event; a variant with neither gives an
        // empty map.
        Map<String, String> map = new LinkedHashMap<>();
        if (color != null) map.put("color", color);
        if (size != null) map.put("size", size);
        return map;
    }
}
