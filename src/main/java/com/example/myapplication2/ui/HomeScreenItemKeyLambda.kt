/*
 * Adapts a two-argument key function to the lazy-list key callback, passing the index and
 * `items[index]`.
 */
package com.example.myapplication2.ui

internal class HomeScreenItemKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
