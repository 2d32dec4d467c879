package com.example.myapplication2.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

/**
 * MineScreen 中使用的 @Composable lambda 单例。
 */
object `ComposableSingletons$MineScreenKt` {
    /**
     * Renders nothing; the body is deliberately empty.
     */
    internal val `lambda$-833595407`: @Composable () -> Unit = {
        // 空内容
    }

    /**
     * Same 12dp gap as the other spacer lambda below.
     */
    internal val `lambda$304948735`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(12.dp))
    }

    internal val `lambda$1086982820`: @Composable () -> Unit = {
        Text("确认删除这张照片吗？", fontSize = 14.sp, color = Color(0xFF666666))
    }

    internal val `lambda$-1023708539`: @Composable () -> Unit = {
        Text("确认删除", fontWeight = FontWeight.Bold, fontSize = 16.sp)
    }

    internal val `lambda$-1198494432`: @Composable LazyItemScope.() -> Unit = {
        Box(modifier = Modifier.fillMaxWidth().height(200.dp).background(Color.White), contentAlignment = Alignment.Center) {
            // Fixed 200dp height with a 32dp spinner, centred in the same box size as the empty
            // state so the two can swap without a jump.
            CircularProgressIndicator(modifier = Modifier.size(32.dp), color = Color(0xFFFF6404), strokeWidth = 2.dp)
        }
    }

    internal val `lambda$-201053372`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(12.dp))
    }

    internal val `lambda$383586085`: @Composable LazyItemScope.() -> Unit = {
        Box(modifier = Modifier.fillMaxWidth().background(Color.White).padding(12.dp), contentAlignment = Alignment.Center) {
            // No fixed height here: the box is only the 24dp spinner plus 12dp padding on each
            // side, 48dp tall in total.
            CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color(0xFFFF6404), strokeWidth = 2.dp)
        }
    }

    internal val `lambda$84755017`: @Composable LazyItemScope.() -> Unit = {
        // 空状态：图片加提示文字
        Box(modifier = Modifier.fillMaxWidth().height(200.dp).background(Color.White), contentAlignment = Alignment.Center) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                // contentDescription is null, so accessibility services skip this image as
                // decorative and the text below carries the message.
                AsyncImage(model = "https://images.example/buy/shz.png", contentDescription = null, modifier = Modifier.size(80.dp))
                Text(text = "还没有动态，快去发布吧", fontSize = 14.sp, color = Color(0xFF999999), modifier = Modifier.padding(top = 12.dp))
            }
        }
    }

    /**
     * RowScope receiver means this can only be passed where a Row-scoped content slot is expected.
     */
    internal val `lambda$-1655495124`: @Composable RowScope.() -> Unit = {
        Text("删除", color = Color(0xFFFF4444), fontWeight = FontWeight.Bold)
    }

    internal val `lambda$-1729079702`: @Composable RowScope.() -> Unit = {
        Text("取消", color = Color(0xFF666666))
    }
}
