/*
 * Gson fills the private fields from the shop's JSON by their serialized names, and callers only
 * read them back through the getters.
 */
package com.solrito.commentsoldkit.entities;

import com.google.gson.annotations.SerializedName;

/** The shop's answer to a change; Java getters, since callers use both forms. */
public class CSStatus {
    @SerializedName("is_successful")
    private boolean isSuccessful;
    private String message;
    @SerializedName("email_exist")
    private Boolean emailExist;
    @SerializedName("cart_id")
    private Integer cartID;
    @SerializedName("waitlist_id")
    private int waitlistID;

    public boolean isSuccessful() {
        return isSuccessful;
    }

    public String getMessage() {
        return message;
    }

    public Boolean getEmailExist() {
        return emailExist;
    }

    public Integer getCartID() {
        return cartID;
    }

    public int getWaitlistID() {
        return waitlistID;
    }
}
