/*
 * Holds the screen state for one team income entry: whether it is expanded, its paged detail items
 * and its loading flags.
 */
package com.example.myapplication2.ui

import com.example.myapplication2.network.AdIncomeDetailItem
import com.example.myapplication2.network.TeamIncomeItem

data class AdIncomeRow(
    val item: TeamIncomeItem,
    val expanded: Boolean = false,
    val details: List<AdIncomeDetailItem> = emptyList(),
    val detailPage: Int = 1,
    val hasMore: Boolean = true,
    val isDetailLoading: Boolean = false
)
