/*
 * Turns a per-topic key function into a lookup by list index, returning the key of items[index].
 */
package com.example.myapplication2.ui

import com.example.myapplication2.network.TopicTypeModel

class CategoryTabsKey(private val key: (TopicTypeModel) -> Any, private val items: List<TopicTypeModel>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
