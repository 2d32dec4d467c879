package com.example.myapplication2.ui

/**
 * Builds a list key by passing index and items[index] to key.
 */
class IndexedKeyFunction10(
    private val key: (index: Int, item: Any) -> Any,
    private val items: List<Any>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
