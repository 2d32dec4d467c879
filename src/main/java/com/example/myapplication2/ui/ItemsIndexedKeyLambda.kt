/*
 * Builds a list item key from its index and the item at it.
 */
package com.example.myapplication2.ui

private class ItemsIndexedKeyLambda(private val key: (Int, Any?) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
