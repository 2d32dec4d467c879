/*
 * Content-type callback for lazy items: indexes `items`, throwing when out of range, and always
 * returns null.
 */
package com.example.myapplication2.ui

internal class HomeScreenItemContentTypeLambda(
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
