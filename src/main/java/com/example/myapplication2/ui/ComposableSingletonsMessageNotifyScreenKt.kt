package com.example.myapplication2.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Shared composable list items for the message notification screen:
 * empty-state views for each tab and a loading indicator.
 */
internal object ComposableSingletonsMessageNotifyScreenKt {

    /**
     * Each lambda is stored once as a property, so every list using it receives the same instance
     * rather than a new lambda per composition.
     */
    val emptyLikes: @Composable LazyItemScope.() -> Unit = {
        NotifyEmptyView(message = "暂无点赞")
    }

    val emptyComments: @Composable LazyItemScope.() -> Unit = {
        NotifyEmptyView(message = "暂无评论")
    }

    val emptyFollows: @Composable LazyItemScope.() -> Unit = {
        NotifyEmptyView(message = "暂无关注")
    }

    val emptyFans: @Composable LazyItemScope.() -> Unit = {
        NotifyEmptyView(message = "暂无粉丝")
    }

    /**
     * Full width with centered content keeps the 24dp spinner mid-row instead of at the item's
     * start edge.
     */
    val loadingIndicator: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            contentAlignment = Alignment.Center
        ) {
            // Fixed color, not taken from the theme.
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = Color(0xFFFF6404),
                strokeWidth = 2.dp
            )
        }
    }
}
