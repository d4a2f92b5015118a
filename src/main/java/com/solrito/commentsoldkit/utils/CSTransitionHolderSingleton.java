/*
 * Keeps one process-wide holder through which screens pass the source, the product, the chosen
 * color and size, and a pre-authorization flag on the way to a product. It has no locking and no
 * reset, so each value stays until some caller sets it again.
 */
package com.solrito.commentsoldkit.utils;

import com.solrito.commentsoldkit.entities.CSProduct;

/** What the screens hand each other on the way to a product: the source, the product and its choice. */
public class CSTransitionHolderSingleton {
    private static final CSTransitionHolderSingleton INSTANCE = new CSTransitionHolderSingleton();

    private CSTransitionSource source;
    private CSProduct product;
    /**
     * Color and size start as empty strings, not null.
     */
    private String selectedColor = "";
    private String selectedSize = "";
    private boolean isPreAuthorized;

    public static CSTransitionHolderSingleton getInstance() {
        return INSTANCE;
    }

    public CSTransitionSource getSource() {
        return source;
    }

    public void setSource(CSTransitionSource source) {
        this.source = source;
    }

    public CSProduct getProduct() {
        return product;
    }

    public void setProduct(CSProduct product) {
        this.product = product;
    }

    public void setSelectedColor(String selectedColor) {
        this.selectedColor = selectedColor;
    }

    public void setSelectedSize(String selectedSize) {
        this.selectedSize = selectedSize;
    }

    public boolean isPreAuthorized() {
        return isPreAuthorized;
    }

    public void setPreAuthorized(boolean preAuthorized) {
        isPreAuthorized = preAuthorized;
    }
}
