/*
 * Maps a list index to the key that key returns for that item.
 */
package com.example.myapplication2.ui

class StudyItemKeyFunction(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }

}
