/*
 * Writes a PCMetaData to a Parcel and reads it back, checking that its products and status come
 * through intact. It also checks that a null product list and an empty one stay distinct after the
 * round trip.
 */
package com.solrito.commentsoldkit.entities.popclips

import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PCMetaDataTest {

    private fun roundTrip(metaData: PCMetaData): PCMetaData {
        val parcel = Parcel.obtain()
        try {
            metaData.writeToParcel(parcel, 0)
            // The read must start from the beginning of the parcel; without rewinding,
            // createFromParcel would read from where writing ended.
            parcel.setDataPosition(0)
            return PCMetaData.CREATOR.createFromParcel(parcel)
        } finally {
            // Recycling in finally returns the parcel to its pool even if reading throws.
            parcel.recycle()
        }
    }

    @Test
    fun productsSurviveAParcelAndNullStaysApartFromEmpty() {
        val full = PCMetaData("Spring drop", listOf(PCProduct(12, "Linen Shirt", "http://x/12.png"), PCProduct(14, "Denim", null)), "http://x/v.m3u8", "ready")
        assertEquals(full, roundTrip(full))
        assertEquals(emptyList<PCProduct>(), roundTrip(PCMetaData("Empty", emptyList())).products)
        val none = roundTrip(PCMetaData("None", null, status = "draft"))
        assertNull(none.products)
        assertEquals("draft", none.status)
    }
}
