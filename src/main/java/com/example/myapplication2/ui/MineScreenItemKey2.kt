package com.example.myapplication2.ui

import com.example.myapplication2.network.FeaturedItemModel

internal class MineScreenItemKey2(
    private val key: (Int, List<FeaturedItemModel>) -> Any,
    private val items: List<List<FeaturedItemModel>>,
) : (Int) -> Any {
    /**
     * Passes the row index together with its item list to key; index must be within items.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
