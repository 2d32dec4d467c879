package com.example.myapplication2.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.example.myapplication2.network.StudyCatalogModel
import com.example.myapplication2.network.StudyCollectionModel

/**
 * The 学习 tab: category tabs over a list of courses ("全部" lists every course, a category its own
 * courses). A course opens StudyVideoScreen in the tab's place.
 */
@Composable
fun StudyScreen(
    onEnterCollection: () -> Unit,
    onExitCollection: () -> Unit,
    viewModel: StudyViewModel = viewModel(),
    categoryViewModel: StudyCategoryViewModel = viewModel()
) {
    val studyTypeList by viewModel.studyTypeList.collectAsState()
    val studyListState = viewModel.studyList.collectAsState()
    val categoryList by categoryViewModel.list.collectAsState()
    val videoTargetState = remember { mutableStateOf("") }
    var selectedCid by remember { mutableStateOf("") }

    if (videoTargetState.value.isNotEmpty()) {
        StudyVideoScreen(
            cid = videoTargetState.value,
            onBack = { videoTargetState.value = ""; onExitCollection() }
        )
        return
    }

    LaunchedEffect(selectedCid) {
        if (selectedCid.isNotEmpty()) categoryViewModel.init(selectedCid)
    }

    // The top padding leaves room for HomeScreen's floating tab bar.
    Column(modifier = Modifier.fillMaxSize().background(Color(0xFFF5F5F5)).padding(top = 90.dp)) {
        LazyRow(
            modifier = Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(24.dp)
        ) {
            items(listOf(StudyCatalogModel(name = "全部")) + studyTypeList) { catalog ->
                val isSelected = catalog.id == selectedCid
                Text(
                    text = catalog.name,
                    color = if (isSelected) Color.Black else Color.Gray,
                    fontSize = 16.sp,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                    modifier = Modifier.clickable { selectedCid = catalog.id }
                )
            }
        }
        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
            if (selectedCid.isEmpty()) {
                val studyList = studyListState.value
                val content = StudyItemContent(studyList, onEnterCollection, viewModel, videoTargetState, studyListState)
                items(
                    studyList.size,
                    StudyItemKeyFunction({ (it as StudyCollectionModel).id }, studyList),
                    StudyItemContentTypeFunction(StudyItemDefaultContentType, studyList)
                ) { index -> content(this, index) }
            } else {
                items(categoryList.size) { index ->
                    val model = categoryList[index]
                    StudyCourseCard(model, { videoTargetState.value = model.id; onEnterCollection() })
                    Spacer(Modifier.height(16.dp))
                    if (index == categoryList.size - 1) {
                        LaunchedEffect(Unit) { categoryViewModel.fetchList() }
                    }
                }
            }
        }
    }
}

/**
 * One course row: cover and title.
 */
@Composable
fun StudyCourseCard(model: StudyCollectionModel, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(10.dp))
            .clip(RoundedCornerShape(10.dp))
            .clickable { onClick() }
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AsyncImage(
            model = model.cover,
            contentDescription = null,
            modifier = Modifier
                .width(120.dp)
                .height(72.dp)
                .clip(RoundedCornerShape(7.dp))
                .background(Color(0xFFF3F7FF)),
            contentScale = ContentScale.Crop
        )
        Spacer(Modifier.width(12.dp))
        Text(
            text = model.title ?: "",
            color = Color(0xFF333333),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}
