/*
 * Loads the study catalog once and the study collections page by page, ten per request, and
 * publishes both as StateFlows. Construction starts both requests, and later calls to
 * fetchStudyCollectionLists append the next page. The isLoading field keeps one collection request
 * in flight at a time. Failures are printed and leave both lists as they were.
 */
package com.example.myapplication2.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.myapplication2.network.RetrofitClient
import com.example.myapplication2.network.StudyCatalogModel
import com.example.myapplication2.network.StudyCollectionModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class StudyViewModel : ViewModel() {

    private val _studyTypeList = MutableStateFlow<List<StudyCatalogModel>>(emptyList())
    val studyTypeList: StateFlow<List<StudyCatalogModel>> = _studyTypeList.asStateFlow()

    private val _studyList = MutableStateFlow<List<StudyCollectionModel>>(emptyList())
    val studyList: StateFlow<List<StudyCollectionModel>> = _studyList.asStateFlow()

    private var pageNum = 1
    private var isLoading = false

    init {
        fetchStudyCatalogLists()
        fetchStudyCollectionLists()
    }

    fun fetchStudyCatalogLists() {
        viewModelScope.launch {
            try {
                val response = RetrofitClient.api.queryStudyCatalogLists(emptyMap())
                // A code of 0 or 200 counts as success, and a null data list sets the catalog to
                // empty.
                if (response.code == 0 || response.code == 200) {
                    _studyTypeList.value = response.data ?: emptyList()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun fetchStudyCollectionLists() {
        // A call made while a page is loading is dropped rather than queued.
        if (isLoading) return
        isLoading = true
        viewModelScope.launch {
            try {
                val params = mapOf(
                    "pageNum" to pageNum,
                    "pageSize" to 10
                )
                val response = RetrofitClient.api.queryStudyCollectionLists(params)
                if ((response.code == 0 || response.code == 200) && response.data != null) {
                    val records = response.data.records ?: emptyList()
                    _studyList.value = _studyList.value + records
                    // An empty page leaves pageNum unchanged, so the next call requests that same
                    // page again.
                    if (records.isNotEmpty()) {
                        pageNum++
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Cleared in finally so that after a failed request the next call can still try
                // again.
                isLoading = false
            }
        }
    }
}
