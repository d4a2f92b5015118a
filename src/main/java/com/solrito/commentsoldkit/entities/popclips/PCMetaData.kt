/*
 * Carries a video's title, product list, processed URL and status through Android Parcels with
 * hand-written Parcelable code. writeToParcel and Creator.createFromParcel must handle the fields
 * in the same order (title, product flag and list, URL, status), because a Parcel is read back in
 * sequence with no field names.
 */
package com.solrito.commentsoldkit.entities.popclips

import android.os.Parcel
import android.os.Parcelable

data class PCMetaData(
    val videoTitle: String? = null,
    val products: List<PCProduct>?,
    val processedURL: String? = null,
    val status: String? = null,
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(videoTitle)
        // A leading 0/1 flag marks whether the product list is present
        if (products == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The size goes before the items so the reader knows how many PCProduct entries to
            // rebuild; an empty list writes 1 then 0.
            parcel.writeInt(products.size)
            products.forEach {
                it.writeToParcel(parcel, flags)
            }
        }
        parcel.writeString(processedURL)
        parcel.writeString(status)
    }

    override fun describeContents(): Int = 0

    class Creator : Parcelable.Creator<PCMetaData> {
        override fun createFromParcel(parcel: Parcel): PCMetaData {
            val videoTitle = parcel.readString()
            val products = if (parcel.readInt() == 0) {
                null
            } else {
                val count = parcel.readInt()
                // Reading exactly count products keeps the later URL and status reads aligned.
                ArrayList<PCProduct>(count).apply {
                    repeat(count) {
                        add(PCProduct.CREATOR.createFromParcel(parcel))
                    }
                }
            }
            val processedURL = parcel.readString()
            val status = parcel.readString()
            return PCMetaData(videoTitle, products, processedURL, status)
        }

        override fun newArray(size: Int): Array<PCMetaData?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PCMetaData> = Creator()
    }
}
