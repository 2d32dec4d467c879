package com.example.myapplication2.ui

private class ItemsIndexedTypeLambda(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An out-of-range index still throws here before null is returned.
        items[index]
        // Items have no content type
        return null
    }
}
