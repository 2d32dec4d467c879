package com.example.myapplication2.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.example.myapplication2.network.AlbumPicItem

// One album grid row of up to three cells; a null entry is the add-photo slot.
@Composable
fun LazyItemScope.MineScreenItemContent(
    items: List<List<AlbumPicItem?>>,
    albumRows: List<List<AlbumPicItem?>>,
    albumUploadCount: State<Int>,
    albumImagePicker: ManagedActivityResultLauncher<String, Uri?>,
    albumList: State<List<AlbumPicItem>>,
    albumPreviewIndex: MutableState<Int?>,
    albumDeleteTarget: MutableState<AlbumPicItem?>,
    index: Int
) {
    // Top and bottom padding go only on the first and last rows, so the grid reads as one white
    // card; the 8dp bottom padding on each cell spaces the rows apart.
    val rowItems = items[index]; val isFirst = index == 0; val isLast = index == albumRows.lastIndex; Row(modifier = Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 12.dp).padding(top = if (isFirst) 12.dp else 0.dp).padding(bottom = if (isLast) 12.dp else 0.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { rowItems.forEach { item -> if (item == null) { Box(modifier = Modifier.weight(1f).aspectRatio(1f).padding(bottom = 8.dp).background(Color(0xFFF5F6FA), RoundedCornerShape(8.dp)).border(1.dp, Color(0xFF8A8A8A), RoundedCornerShape(8.dp)).clickable(onClick = { if (albumUploadCount.value <= 0) albumImagePicker.launch("image/*") }), contentAlignment = Alignment.Center) { if (albumUploadCount.value > 0) { CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color(0xFFFF6404), strokeWidth = 2.dp) } else { Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) { Text("+", color = Color(0xFFFF6404), fontSize = 28.sp, fontWeight = FontWeight.Light); Text("选择照片", color = Color(0xFF515151), fontSize = 11.sp) } } } } else { val globalIndex = albumList.value.indexOf(item); Box(modifier = Modifier.weight(1f).aspectRatio(1f).padding(bottom = 8.dp), contentAlignment = Alignment.TopStart) { AsyncImage(model = item.picUrl, contentDescription = null, modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(8.dp)).background(Color(0xFFEEEEEE)).clickable(onClick = { albumPreviewIndex.value = globalIndex }), contentScale = ContentScale.Crop); Box(modifier = Modifier.align(Alignment.TopEnd).padding(4.dp).size(22.dp).background(Color(0x99000000), CircleShape).clickable(onClick = { albumDeleteTarget.value = item }), contentAlignment = Alignment.Center) { Icon(imageVector = Icons.Default.Close, contentDescription = "删除", modifier = Modifier.size(14.dp), tint = Color.White) } } } }; repeat(3 - rowItems.size) { Spacer(Modifier.weight(1f).aspectRatio(1f)) } }
}
