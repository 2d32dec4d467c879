/*
 * Maps a comment row's index to a content type that is always null, so all comment rows share one
 * type. The element is still read from the captured list.
 */
package com.example.myapplication2.ui

import com.example.myapplication2.network.CommentModel

internal class CommentItemsIndexedContentType(
    private val items: List<CommentModel>
) : Function1<Int, Any?> {
    // 只取出对应元素，内容类型始终为 null
    override fun invoke(index: Int): Any? {
        // An index out of range still throws here, even though the element is discarded.
        items[index]
        return null
    }
}
