package com.solrito.commentsoldkit.entities

/** The analytics endpoints' answer; nothing in it is read. */
class CSDataLakeResponse
