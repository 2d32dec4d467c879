/*
 * Turns a key lambda that takes an index and a comment into a function of the index alone. It
 * looks the comment up in the captured list, so the index must lie within that list.
 */
package com.example.myapplication2.ui

import com.example.myapplication2.network.CommentModel

internal class CommentItemsIndexedKey(
    private val key: (index: Int, item: CommentModel) -> Any,
    private val items: List<CommentModel>
) : Function1<Int, Any> {
    /**
     * Builds the key for a row by passing the index and items[index] to the caller's lambda.
     */
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
