package com.solrito.commentsoldkit.utils

/** The screen a deep link leads to. */
enum class Destination { HOME, PRODUCT, CHECKOUT, ORDER_HISTORY, POP_CLIPS }
