/*
 * Maps every index to a null content type, so all items count as one type.
 */
package com.example.myapplication2.ui

class ItemTypeFunction(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
