/*
 * Collects the income list and loading flag from AgentIncomeViewModel. It passes them, with the
 * title and fetchList as the load callback, to the shared IncomeDayList.
 */
package com.example.myapplication2.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel

/** 代理收入: the agent's income by day (AgentIncomeViewModel). */
@Composable
fun AgentIncomeScreen(onBack: () -> Unit, model: AgentIncomeViewModel = viewModel()) {
    val list by model.list.collectAsState()
    val loading by model.isLoading.collectAsState()
    IncomeDayList("代理收入", list, loading, model::fetchList, onBack)
}
