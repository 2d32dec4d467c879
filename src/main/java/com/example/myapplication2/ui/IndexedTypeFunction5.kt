package com.example.myapplication2.ui

/**
 * Returns null for every index after indexing into items.
 */
class IndexedTypeFunction5(private val items: List<Any>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
