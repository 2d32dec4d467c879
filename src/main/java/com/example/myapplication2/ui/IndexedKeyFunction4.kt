package com.example.myapplication2.ui

class IndexedKeyFunction4(
    private val key: (index: Int, item: Any) -> Any,
    private val items: List<Any>
) : Function1<Int, Any> {
    /**
     * Same rule as IndexedKeyFunction: keys must be distinct across items.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
