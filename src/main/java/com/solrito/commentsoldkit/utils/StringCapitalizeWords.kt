package com.solrito.commentsoldkit.utils

/** This text with each word capitalized, as the top-level capitalizeWords(text) does it. */
fun String.capitalizeWords(): String = capitalizeWords(this)
