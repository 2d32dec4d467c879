/*
 * Holds two fixed Compose pieces for a watch-history list: a thin light-grey divider and a
 * centered loading spinner row. The divider is a plain composable, but the spinner needs a
 * LazyItemScope receiver, so it runs inside a lazy list item.
 */
package com.example.myapplication2.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * As an object, each lambda below is created once and shared by every caller.
 */
object WatchHistoryListItems {

    // 分割线。
    internal val dividerLine: @Composable () -> Unit = {
        HorizontalDivider(thickness = 0.5.dp, color = Color(0xFFF0F0F0))
    }

    // 列表项中的加载动画。
    internal val loadingIndicatorBox: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            contentAlignment = Alignment.Center
        ) {
            // Same orange as the loadingBox spinner in UserProfileListItems but smaller: 24dp plus
            // 12dp padding on each side makes the row 48dp tall.
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = Color(0xFFFF6404),
                strokeWidth = 2.dp
            )
        }
    }
}
