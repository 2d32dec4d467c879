/*
 * Draws one ad-income row, chosen by its index in the list, and then a light divider below it. The
 * row's expand toggle and load-more actions both go to the view model.
 */
package com.example.myapplication2.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

class AdIncomeItemContent(
    private val items: List<AdIncomeRow>,
    private val viewModel: AdIncomeViewModel
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must be inside items, or the list lookup throws.
        val rowState = items[index]
        AdIncomeRowItem(
            row = rowState,
            onToggle = { viewModel.toggleExpand(index) },
            onLoadMore = { viewModel.fetchDetails(index) }
        )
        HorizontalDivider(color = Color(0xFFF0F0F0))
    }
}
