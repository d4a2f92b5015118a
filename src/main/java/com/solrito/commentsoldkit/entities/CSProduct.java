package com.solrito.commentsoldkit.entities;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/** A shop product; Java getters, since callers use both the getter and the property form. */
public class CSProduct {
    @SerializedName("product_id")
    private int productID;
    @SerializedName("product_name")
    private String productName;
    @SerializedName("cart_id")
    private int cartID;
    private String thumbnail;
    @SerializedName("min_price")
    private double minPrice;
    @SerializedName("max_price")
    private double maxPrice;
    @SerializedName("video_count")
    private int videoCount;
    private List<CSVariant> inventory = new ArrayList<>();
    private List<CSMedia> photos = new ArrayList<>();

    public int getProductID() {
        return productID;
    }

    public String getProductName() {
        return productName;
    }

    public int getCartID() {
        return cartID;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public double getMinPrice() {
        return minPrice;
    }

    public double getMaxPrice() {
        return maxPrice;
    }

    public int getVideoCount() {
        return videoCount;
    }

    public List<CSVariant> getInventory() {
        return inventory;
    }

    public List<CSMedia> getPhotos() {
        return photos;
    }

    /** True when no variant has a size, so a colour alone picks one. */
    public boolean getHasNoSizes() {
        for (CSVariant variant : inventory) {
            if (variant.getSize() != null) return false;
        }
        return true;
    }

    /** True when no variant has a colour, so a size alone picks one. */
    public boolean getHasNoColors() {
        for (CSVariant variant : inventory) {
            if (variant.getColor() != null) return false;
        }
        return true;
    }

    /** The variant of this colour and size (either may be absent), or null when there is none. */
    public CSVariant getVariant(String color, String size) {
        for (CSVariant variant : inventory) {
            if (same(variant.getColor(), color) && same(variant.getSize(), size)) return variant;
        }
        return null;
    }

    private static boolean same(String a, String b) {
        if (a == null || a.isEmpty()) return b == null || b.isEmpty();
        return a.equalsIgnoreCase(b);
    }
}
