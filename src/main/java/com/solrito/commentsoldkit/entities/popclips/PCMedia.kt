package com.solrito.commentsoldkit.entities.popclips

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/** A pop clip: its identifier, video, title and the products it shows. */
data class PCMedia(
    @SerializedName("meta_identifier")
    val metaIdentifier: String,
    @SerializedName("video_url")
    val videoUrl: String?,
    val title: String?,
    @SerializedName("meta_data")
    val metaData: PCMetaData?
) : Parcelable {
    /** Field order must match createFromParcel: identifier, url, title, then a 0/1 flag and the metadata. */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(metaIdentifier)
        parcel.writeString(videoUrl)
        parcel.writeString(title)
        // The flag tells the reader whether metadata follows; without it a null could not be told
        // apart from data.
        parcel.writeInt(if (metaData == null) 0 else 1)
        metaData?.writeToParcel(parcel, flags)
    }

    override fun describeContents(): Int = 0

    class Creator : Parcelable.Creator<PCMedia> {
        /**
         * The !! throws if the identifier read back is null; writeToParcel never writes one, since
         * metaIdentifier is non-null.
         */
        override fun createFromParcel(parcel: Parcel) = PCMedia(
            parcel.readString()!!, parcel.readString(), parcel.readString(),
            if (parcel.readInt() == 0) null else PCMetaData.CREATOR.createFromParcel(parcel)
        )

        override fun newArray(size: Int): Array<PCMedia?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PCMedia> = Creator()
    }
}
