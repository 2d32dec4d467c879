/*
 * Gives each list index a content type, which is null for every index.
 */
package com.example.myapplication2.ui

import com.example.myapplication2.network.CommentModel

// 收藏列表项类型
class CollectionScreenItemContentType(private val items: List<CommentModel>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The lookup still throws for an index outside `items`.
        items[index]
        return null
    }
}
