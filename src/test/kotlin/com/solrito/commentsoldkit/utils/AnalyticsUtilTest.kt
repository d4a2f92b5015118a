/*
 * Checks that hashing gives a fixed lowercase hex digest, and that renaming turns underscores in
 * keys into spaces in both the returned map and the map passed in.
 */
package com.solrito.commentsoldkit.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class AnalyticsUtilTest {

    @Test
    fun hashesAndRenamesKeys() {
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", AnalyticsUtil.getSHA256Hash("abc"))
        val map = mutableMapOf<String, Any?>("device_model" to "X", "shop id" to "s")
        assertEquals(mapOf("device model" to "X", "shop id" to "s"), AnalyticsUtil.replaceUnderscoreWithSpace(map))
        assertEquals(setOf("device model", "shop id"), map.keys)
    }
}
