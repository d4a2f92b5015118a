package com.solrito.commentsoldkit.utils

/** A one-time message for the screen: handled once, though the state holding it is seen again. */
class Event<T>(private val content: T) {
    var hasBeenHandled = false
        private set

    /**
     * The first call gets the content and marks it handled; later calls get null. peekContent
     * ignores the flag.
     */
    fun getContentIfNotHandled(): T? = if (hasBeenHandled) null else content.also { hasBeenHandled = true }

    fun peekContent(): T = content
}
