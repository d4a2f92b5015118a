/*
 * A pop clip's product, read by Gson and passed between Android components as a Parcelable.
 * writeToParcel and Creator.createFromParcel must handle the same three fields in the same order,
 * since a Parcel holds values without names.
 */
package com.solrito.commentsoldkit.entities.popclips

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/** A product shown in a pop clip. */
data class PCProduct(
    @SerializedName("product_id")
    val productId: Int,
    @SerializedName("product_name")
    val productName: String?,
    val thumbnail: String?
) : Parcelable {
    /** Field order must match createFromParcel: id, name, thumbnail. */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The id goes first as an int, so readInt comes first when reading back.
        parcel.writeInt(productId)
        parcel.writeString(productName)
        parcel.writeString(thumbnail)
    }

    override fun describeContents(): Int = 0

    class Creator : Parcelable.Creator<PCProduct> {
        /**
         * Reads in write order; name and thumbnail can come back null.
         */
        override fun createFromParcel(parcel: Parcel): PCProduct =
            PCProduct(parcel.readInt(), parcel.readString(), parcel.readString())

        override fun newArray(size: Int): Array<PCProduct?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PCProduct> = Creator()
    }
}
