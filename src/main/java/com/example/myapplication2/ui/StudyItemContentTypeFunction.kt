/*
 * Maps a list index to the content type that contentType gives that item.
 */
package com.example.myapplication2.ui

class StudyItemContentTypeFunction(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }

}
