package com.example.myapplication2.ui

import com.example.myapplication2.network.FeaturedItemModel

internal class MineScreenItemContentType(
    private val items: List<List<FeaturedItemModel>>,
) : (Int) -> Any? {
    /**
     * Every row reports a null content type, so all rows share one type.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
