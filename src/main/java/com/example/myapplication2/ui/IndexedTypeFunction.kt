/*
 * Turns the two-argument content-type callback of indexed lazy items into a function of the index
 * alone.
 */
package com.example.myapplication2.ui

// itemsIndexed contentType = { index, _ -> null }
class IndexedTypeFunction(private val items: List<Any>) : Function1<Int, Any?> {
    /**
     * Every row gets a null content type; an out-of-range index still throws.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
