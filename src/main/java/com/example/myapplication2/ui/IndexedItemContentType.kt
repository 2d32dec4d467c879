package com.example.myapplication2.ui

// Content-type function for the featured comments list; always returns null.
private class IndexedItemContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * A null type for every index lets any item reuse any other's slot.
     */
    override fun invoke(index: Int): Any? {
        items[index]  // bounds check only
        return null
    }
}
