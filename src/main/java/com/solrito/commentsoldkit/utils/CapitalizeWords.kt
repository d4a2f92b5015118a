package com.solrito.commentsoldkit.utils

import java.util.Locale

/** Each word of [text] with its first letter in upper case and the rest in lower case. */
fun capitalizeWords(text: String): String =
    text.split(" ").joinToString(" ") { word -> word.lowercase(Locale.ROOT).replaceFirstChar { it.titlecase(Locale.ROOT) } }
