package com.solrito.commentsoldkit.utils

/** [color] ("#RRGGBB" or "#AARRGGBB") with its alpha set to [alpha] percent, as "#AARRGGBB". */
fun getTintString(color: String, alpha: Int): String {
    // takeLast(6) drops any alpha already given: "#80FF0000" becomes "FF0000".
    val rgb = color.removePrefix("#").takeLast(6)
    // Alpha is clamped to 0..100, then scaled: 50 gives round(127.5) = 128, written "80".
    return "#%02X%s".format(Math.round(alpha.coerceIn(0, 100) * 255 / 100f), rgb)
}

/** Ten to fifteen digits, written with an optional leading + and spaces, dots, dashes or brackets. */
fun String.isValidPhoneNumber(): Boolean =
    matches(Regex("\\+?[0-9 .()-]+")) && count { it.isDigit() } in 10..15
