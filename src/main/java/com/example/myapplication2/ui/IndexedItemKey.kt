package com.example.myapplication2.ui

// Key function for the featured comments list: returns key(index, items[index]).
private class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * index must be within items, or items[index] throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
