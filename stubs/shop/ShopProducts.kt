// Part of the shop stand-in (see ShopServer.kt): products, their photos and variant images, pop
// clips and their media, and the waitlist.
package shop

import com.google.gson.JsonObject
import java.io.ByteArrayOutputStream
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

/** A product with the rest of its shop-the-look set ("look"), the product itself first; 404 when there is no product. */
private fun ShopServer.withLook(product: JsonObject?): Any = product?.let {
    listOf(it) + (it.str("look")?.let { look -> shop.products.filter { other -> other.str("look") == look && other !== it } } ?: emptyList())
} ?: ShopServer.Failure(404, "No such product")

internal fun ShopServer.productRoutes() {
    route("GET", "/api/products/(\\d+)") { _, m -> withLook(shop.product(m.groupValues[1].toInt())) }
    route("GET", "/api/products/slug/([\\w-]+)") { _, m -> withLook(shop.products.firstOrNull { it.str("slug") == m.groupValues[1] }) }
    route("GET", "/api/products/(\\d+)/variant-images") { _, m ->
        val product = shop.product(m.groupValues[1].toInt())
        mapOf("response" to product?.getAsJsonArray("variant_images"))
    }
    route("GET", "/api/popclips/([\\w-]+)") { _, m ->
        shop.popClips.firstOrNull { it.str("meta_identifier") == m.groupValues[1] } ?: ShopServer.Failure(404, "No such clip")
    }
    route("DELETE", "/api/waitlist/(\\d+)") { _, m ->
        mapOf("is_successful" to (shop.waitlist.remove(m.groupValues[1].toInt()) != null))
    }
    route("POST", "/api/waitlist/(\\d+)/preauthorize") { _, m ->
        val authorized = shop.approvePreAuthorization && m.groupValues[1].toInt() in shop.waitlist
        mapOf("is_successful" to authorized, "message" to if (authorized) "Preauthorized" else "Payment not authorized")
    }
    route("GET", "/images/.+") { r, _ -> placeholder(r.path.hashCode()) }
    route("GET", "/clips/([\\w-]+)\\.m3u8") { _, m ->
        "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXTINF:2.0,\n${m.groupValues[1]}-0.mp3\n#EXT-X-ENDLIST\n".toByteArray()
    }
    route("GET", "/clips/[\\w-]+-0\\.mp3") { _, _ -> silence() }
}

/**
 * About two seconds of silent MPEG-1 Layer III: 76 frames, each a frame header (32 kbit/s, 44.1 kHz,
 * mono, so 104 bytes a frame of 1,152 samples) followed by zero bytes.
 */
private fun silence(): ByteArray = ByteArray(76 * 104).also { audio ->
    for (frame in audio.indices step 104) byteArrayOf(-1, -5, 0x10, -60).copyInto(audio, frame)
}

/** A small photo placeholder: 30 by 40 pixels of one colour, which the path picks. */
private fun placeholder(seed: Int): ByteArray {
    val rgb = byteArrayOf((0x40 + (seed and 0x7F)).toByte(), (0x40 + (seed shr 8 and 0x7F)).toByte(), (0x40 + (seed shr 16 and 0x7F)).toByte())
    val rows = ByteArrayOutputStream().apply { repeat(40) { write(0); repeat(30) { write(rgb) } } }.toByteArray()
    val out = ByteArrayOutputStream()
    fun chunk(type: String, data: ByteArray) {
        val crc = CRC32().apply { update(type.toByteArray()); update(data) }
        out.write(java.nio.ByteBuffer.allocate(4).putInt(data.size).array())
        out.write(type.toByteArray()); out.write(data)
        out.write(java.nio.ByteBuffer.allocate(4).putInt(crc.value.toInt()).array())
    }
    out.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
    chunk("IHDR", java.nio.ByteBuffer.allocate(13).putInt(30).putInt(40).put(8).put(2).put(0).put(0).put(0).array())
    chunk("IDAT", ByteArrayOutputStream().also { DeflaterOutputStream(it).use { d -> d.write(rows) } }.toByteArray())
    chunk("IEND", ByteArray(0))
    return out.toByteArray()
}
