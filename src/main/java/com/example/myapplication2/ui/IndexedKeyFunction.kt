package com.example.myapplication2.ui

// itemsIndexed key = { index, item -> key(index, item) }
class IndexedKeyFunction(
    private val key: (index: Int, item: Any) -> Any,
    private val items: List<Any>
) : Function1<Int, Any> {
    /**
     * Returned keys must be unique in the list; Lazy lists reject duplicates.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
