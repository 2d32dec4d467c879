/*
 * Renders one row of a lazy study list as a course card followed by spacing. Tapping the card
 * stores the model's id in videoTargetState before calling onEnterSubPage. A row equal to the last
 * entry of studyListState also calls the view model's fetch.
 */
package com.example.myapplication2.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.myapplication2.network.StudyCollectionModel

class StudyItemContent(
    private val items: List<StudyCollectionModel>,
    private val onEnterSubPage: () -> Unit,
    private val viewModel: StudyViewModel,
    private val videoTargetState: MutableState<String>,
    private val studyListState: State<List<StudyCollectionModel>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val model = items[index]
        StudyCourseCard(model, { videoTargetState.value = model.id; onEnterSubPage() })
        Spacer(Modifier.height(16.dp))
        // 滚动到最后一项时加载下一页
        if (studyListState.value.isNotEmpty() && model == studyListState.value.lastOrNull()) {
            // Keyed on Unit, so the fetch runs once when this last row enters composition, not on
            // every recomposition.
            LaunchedEffect(Unit) { viewModel.fetchStudyCollectionLists() }
        }
    }

}
