/*
 * Turns a per-topic content-type function into a lookup by list index, returning its value for
 * items[index].
 */
package com.example.myapplication2.ui

import com.example.myapplication2.network.TopicTypeModel

class CategoryTabsContentType(private val contentType: (TopicTypeModel) -> Any?, private val items: List<TopicTypeModel>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
