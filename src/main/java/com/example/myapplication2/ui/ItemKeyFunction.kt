/*
 * Turns a key lambda that takes an index and an item into a key function that takes only the
 * index.
 */
package com.example.myapplication2.ui

class ItemKeyFunction(
    private val items: List<Any?>,
    private val key: (Int, Any?) -> Any
) : (Int) -> Any {
    /**
     * Throws if the index is outside items.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
