package com.example.myapplication2.ui

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage

private val Orange = Color(0xFFFF6404)

/**
 * Publishing a note on [PublishViewModel]: its text, up to 9 pictures or one video, and for a
 * video up to 3 topics. [onPublished] follows a successful publish.
 */
@Composable
fun PublishScreen(onBack: () -> Unit, onPublished: () -> Unit, viewModel: PublishViewModel = viewModel()) {
    val context = LocalContext.current
    val content by viewModel.content.collectAsState()
    val images by viewModel.imageList.collectAsState()
    val video by viewModel.videoItem.collectAsState()
    val topics by viewModel.topicList.collectAsState()
    val selectedTopics by viewModel.selectedTopicIds.collectAsState()
    val isUploading by viewModel.isUploading.collectAsState()
    val progress by viewModel.uploadProgress.collectAsState()
    val toastMsg by viewModel.toastMsg.collectAsState()
    val publishSuccess by viewModel.publishSuccess.collectAsState()
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) viewModel.addImages(uris.map { SelectedMediaItem(it, copyPickedImage(context, it, "publish_")) })
    }
    val videoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) viewModel.setVideo(SelectedMediaItem(uri, copyPickedImage(context, uri, "video_"), isVideo = true))
    }

    LaunchedEffect(toastMsg) {
        toastMsg?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            viewModel.clearToast()
        }
    }
    LaunchedEffect(publishSuccess) {
        if (publishSuccess) {
            viewModel.resetPublishSuccess()
            onPublished()
        }
    }
    BackHandler(onBack = onBack)

    Column(modifier = Modifier.fillMaxSize().background(Color.White)) {
        Box(modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 16.dp, vertical = 14.dp)) {
            Icon(
                Icons.Default.ArrowBack, contentDescription = "返回",
                modifier = Modifier.size(24.dp).align(Alignment.CenterStart).clickable { onBack() },
                tint = Color(0xFF333333)
            )
            Text("发布动态", modifier = Modifier.align(Alignment.Center), color = Color(0xFF333333), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(
                "发布", color = Color.White, fontSize = 15.sp,
                modifier = Modifier.align(Alignment.CenterEnd).clip(RoundedCornerShape(16.dp))
                    .background(if (isUploading) Color(0xFFCCCCCC) else Orange)
                    .clickable(enabled = !isUploading) { viewModel.submit() }
                    .padding(horizontal = 14.dp, vertical = 6.dp)
            )
        }
        Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp)) {
            OutlinedTextField(
                value = content, onValueChange = viewModel::onContentChange,
                placeholder = { Text("分享你的生活…") },
                modifier = Modifier.fillMaxWidth().height(140.dp)
            )
            if (isUploading) {
                LinearProgressIndicator(progress = { progress / 100f }, modifier = Modifier.fillMaxWidth().padding(top = 12.dp), color = Orange)
                Text("上传中 $progress%", fontSize = 13.sp, color = Color(0xFF999999), modifier = Modifier.padding(top = 4.dp))
            }
            // Pictures and a video exclude each other (the view model clears one for the other).
            images.chunked(3).forEachIndexed { row, items ->
                Row(modifier = Modifier.padding(top = 12.dp)) {
                    items.forEachIndexed { col, item ->
                        Box(modifier = Modifier.padding(end = 8.dp).size(96.dp)) {
                            AsyncImage(model = item.uri, contentDescription = null, contentScale = ContentScale.Crop,
                                modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(6.dp)).background(Color(0xFFEEEEEE)))
                            Icon(Icons.Default.Close, contentDescription = "删除图片", tint = Color.White,
                                modifier = Modifier.align(Alignment.TopEnd).size(20.dp).background(Color(0x99000000))
                                    .clickable { viewModel.removeImage(row * 3 + col) })
                        }
                    }
                }
            }
            video?.let {
                Row(modifier = Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("已选择视频", fontSize = 14.sp, color = Color(0xFF333333))
                    Text("删除视频", fontSize = 14.sp, color = Orange, modifier = Modifier.padding(start = 12.dp).clickable { viewModel.removeVideo() })
                }
            }
            Row(modifier = Modifier.padding(top = 12.dp)) {
                if (video == null && images.size < 9) PublishChip("添加图片", false) { imagePicker.launch("image/*") }
                if (video == null && images.isEmpty()) PublishChip("添加视频", false) { videoPicker.launch("video/*") }
            }
            // Topics go only with a video.
            if (video != null) {
                Text("选择话题（最多3个）", fontSize = 14.sp, color = Color(0xFF666666), modifier = Modifier.padding(top = 16.dp))
                topics.chunked(4).forEach { row ->
                    Row(modifier = Modifier.padding(top = 8.dp)) {
                        row.forEach { topic -> PublishChip("#" + topic.name, topic.id in selectedTopics) { viewModel.toggleTopic(topic) } }
                    }
                }
            }
        }
    }
}

@Composable
private fun PublishChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        label, fontSize = 14.sp, color = if (selected) Color.White else Color(0xFF333333),
        modifier = Modifier.padding(end = 8.dp).clip(RoundedCornerShape(14.dp))
            .background(if (selected) Orange else Color(0xFFF2F3F5)).clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp)
    )
}
