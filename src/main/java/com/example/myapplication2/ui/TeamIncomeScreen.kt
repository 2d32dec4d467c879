/*
 * Shows the team's daily income as a scrolling table and asks for more rows as the reader nears
 * the end. TeamIncomeScreen collects the view model's list and loading flows and hands them to
 * IncomeDayList, with fetchList as the paging callback. IncomeDayList draws the header row, one
 * row per item, and a placeholder or loading row at the bottom.
 */
package com.example.myapplication2.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.myapplication2.network.TeamIncomeItem

/** 团队收入: the team's income by day (TeamIncomeViewModel). */
@Composable
fun TeamIncomeScreen(onBack: () -> Unit, model: TeamIncomeViewModel = viewModel()) {
    val list by model.list.collectAsState()
    val loading by model.isLoading.collectAsState()
    IncomeDayList("团队收入", list, loading, model::fetchList, onBack)
}

/** A page of day rows (date, income in yuan), paged on from its end. */
@Composable
fun IncomeDayList(title: String, list: List<TeamIncomeItem>, loading: Boolean, onMore: () -> Unit, onBack: () -> Unit) {
    val listState = rememberLazyListState()
    // Keyed on the visible items, so it reruns on every scroll that changes them. onMore fires
    // when the last visible index is within three of the total item count, and that count includes
    // the empty and loading rows. With 20 rows the threshold is 17, so seeing row 17 asks for
    // more, and it can ask again while further rows scroll in.
    LaunchedEffect(listState.layoutInfo.visibleItemsInfo) {
        val last = listState.layoutInfo.visibleItemsInfo.lastOrNull() ?: return@LaunchedEffect
        if (last.index >= listState.layoutInfo.totalItemsCount - 3) onMore()
    }
    Column(Modifier.fillMaxSize().background(Color(0xFFF8F8F8))) {
        IncomeTopBar(title, onBack)
        Row(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 20.dp, vertical = 14.dp), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("日期", color = Color(0xFF999999), fontSize = 14.sp)
            Text("收入（元）", color = Color(0xFF999999), fontSize = 14.sp)
        }
        LazyColumn(Modifier.fillMaxSize(), state = listState) {
            items(list) { item ->
                Row(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 20.dp, vertical = 18.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                    // A missing date shows blank, and a missing amount is passed to yuan as 0.
                    Text(item.ymd ?: "", color = Color(0xFF333333), fontSize = 16.sp)
                    Text(yuan(item.awardMoney ?: 0L), color = Color(0xFF333333), fontSize = 16.sp)
                }
                HorizontalDivider(color = Color(0xFFF0F0F0))
            }
            // The placeholder only shows once loading has finished, so an empty first load shows
            // just the loading row.
            if (list.isEmpty() && !loading) item { TeamEmptyPlaceholder() }
            if (loading) item { TeamLoadingMore() }
        }
    }
}
