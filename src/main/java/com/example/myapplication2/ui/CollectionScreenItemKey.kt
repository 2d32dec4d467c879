/*
 * Turns a key function of index and item into one that takes only an index, fetching the item from
 * `items`.
 */
package com.example.myapplication2.ui

import com.example.myapplication2.network.CommentModel

// 收藏列表项 key
class CollectionScreenItemKey(
    private val key: (Int, CommentModel) -> Any,
    private val items: List<CommentModel>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
