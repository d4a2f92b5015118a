package com.solrito.commentsoldkit.entities;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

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
    private List<CSMedia> videos = new ArrayList<>();
    private String description;
    private CSSharing sharing;
    @SerializedName("pop_clip_metadata_identifier")
    private String popClipMetadataIdentifier;
    /** The shop-the-look set's title, for a product that belongs to one. */
    @SerializedName("stl_title")
    private String stlTitle;
    @SerializedName("is_gift_card")
    private boolean isGiftCard;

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

    public List<CSMedia> getVideos() {
        return videos;
    }

    public String getDescription() {
        return description;
    }

    public CSSharing getSharing() {
        return sharing;
    }

    public String getPopClipMetadataIdentifier() {
        return popClipMetadataIdentifier;
    }

    public String getStlTitle() {
        return stlTitle;
    }

    public boolean isGiftCard() {
        return isGiftCard;
    }

    /** How many are in stock, over all variants. */
    public int getQty() {
        int qty = 0;
        // Negative stock counts as 0. Quantities of 3, -1 and 2 give 5.
        for (CSVariant variant : inventory) qty += Math.max(variant.getQuantity(), 0);
        return qty;
    }

    /** The distinct colours of the variants, in inventory order. */
    public List<String> getAllColors() {
        // LinkedHashSet keeps first-seen order and drops exact repeats. "Red" and "red" both stay,
        // although getVariant matches them alike.
        Set<String> colors = new LinkedHashSet<>();
        for (CSVariant variant : inventory) if (variant.getColor() != null) colors.add(variant.getColor());
        return new ArrayList<>(colors);
    }

    /** The distinct sizes of the variants, in inventory order. */
    public List<String> getAllSizes() {
        Set<String> sizes = new LinkedHashSet<>();
        for (CSVariant variant : inventory) if (variant.getSize() != null) sizes.add(variant.getSize());
        return new ArrayList<>(sizes);
    }

    /**
     * Rebuilds the colour list on every call.
     */
    public int getColorCount() {
        return getAllColors().size();
    }

    public int getSizeCount() {
        return getAllSizes().size();
    }

    /** "$39.99 - $44.99", or one price when all are equal; [rounded] drops ".00" from whole amounts. */
    public String getPriceRangeRoundedWhenPossible(boolean rounded) {
        String min = price(minPrice, rounded);
        // The prices are compared exactly. A min of 39.99 and a max of 44.99 give "$39.99 -
        // $44.99", and equal prices give just "$39.99".
        return minPrice == maxPrice ? min : min + " - " + price(maxPrice, rounded);
    }

    static String price(double amount, boolean rounded) {
        // Locale.US keeps "." as the decimal mark on every device. With rounded, 40.0 gives "$40"
        // and 39.5 gives "$39.50".
        return rounded && amount == Math.rint(amount)
                ? String.format(Locale.US, "$%.0f", amount) : String.format(Locale.US, "$%.2f", amount);
    }

    /** True when no variant has a size, so a colour alone picks one. */
    public boolean getHasNoSizes() {
        // An empty inventory counts as having no sizes, and likewise no colours.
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
        // The first match in inventory order wins.
        for (CSVariant variant : inventory) {
            if (same(variant.getColor(), color) && same(variant.getSize(), size)) return variant;
        }
        return null;
    }

    private static boolean same(String a, String b) {
        // null and "" count as the same. same("Red", "RED") is true, and same("", null) is true.
        if (a == null || a.isEmpty()) return b == null || b.isEmpty();
        return a.equalsIgnoreCase(b);
    }
}
