package com.solrito.commentsoldkit.modules.product

/** A host that shares its ProductViewModel with the views and fragments inside it. */
interface ProductViewModelProvider {
    /**
     * Callers cast their activity to this interface, so a host that lacks it throws
     * ClassCastException.
     */
    fun provideProductViewModel(): ProductViewModel
}
