package com.example.myapplication2.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// 这是一个单例对象，用于存放固定的 UI 组件。
object UserProfileListItems {

    // 列表顶部的留白，包含状态栏的高度。
    internal val statusBarSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.statusBarsPadding().height(52.dp))
    }

    // 页面加载时显示的加载动画。
    internal val loadingBox: @Composable LazyItemScope.() -> Unit = {
        Box(modifier = Modifier.fillMaxWidth().padding(top = 60.dp), contentAlignment = Alignment.Center) {
            // Same color literal as the spinner in WatchHistoryListItems, so
            // change both together to keep them matching. The leading FF makes it fully opaque.
            // The Box fills the width and centers its content, so the spinner sits horizontally
            // centered, 60dp below the item top.
            CircularProgressIndicator(color = Color(0xFFFF6404))
        }
    }

    // 当动态列表为空时显示的占位 Composable。
    internal val emptyDynamicsPlaceholder: @Composable LazyItemScope.() -> Unit = {
        EmptyPlaceholder("暂无动态")
    }

    // 当照片列表为空时显示的占位 Composable。
    internal val emptyPhotosPlaceholder: @Composable LazyItemScope.() -> Unit = {
        EmptyPlaceholder(text = "暂无照片")
    }

    // 列表底部的留白。
    internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(100.dp))
    }
}
