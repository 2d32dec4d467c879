package com.example.myapplication2.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage

@Composable
fun MessageScreen(
    onEnterNotify: () -> Unit = {},
    onExitNotify: () -> Unit = {},
    onGoWelfare: () -> Unit = {},
    viewModel: MessageViewModel = viewModel()
) {
    var notifyType by remember { mutableStateOf<Int?>(null) }

    if (notifyType != null) {
        MessageNotifyScreen(notifyType!!, {
            notifyType = null
            onExitNotify()
            viewModel.fetchUnreadCounts()
        }, onGoWelfare = onGoWelfare)
        return
    }

    LaunchedEffect(Unit) { viewModel.fetchUnreadCounts() }

    Column(
        modifier = Modifier.fillMaxSize().background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp)
                .background(
                    Brush.verticalGradient(listOf(Color(0xFFFFE0CD), Color(0xFFFDE9D2)))
                ),
            contentAlignment = Alignment.BottomCenter
        ) {
            Text(
                "消息",
                color = Color(0xFF333333),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(bottom = 12.dp)
            )
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 30.dp, top = 20.dp, end = 30.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            MessageNavItem("点赞", "https://cdn.example/buy/msgax.png", viewModel.unreadCounts.unread_like) {
                viewModel.clearUnread(1) { onEnterNotify(); notifyType = 1 }
            }
            MessageNavItem("评论", "https://cdn.example/buy/msgpl.png", viewModel.unreadCounts.unread_comment) {
                viewModel.clearUnread(2) { onEnterNotify(); notifyType = 2 }
            }
            MessageNavItem("粉丝", "https://cdn.example/buy/msgfs.png", viewModel.unreadCounts.unread_fans) {
                viewModel.clearUnread(3) { onEnterNotify(); notifyType = 3 }
            }
        }

        Spacer(modifier = Modifier.fillMaxWidth().height(6.dp).background(Color(0xFFF3F3F5)))

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            AsyncImage(
                model = "https://cdn.example/buy/nonenews.jpg",
                contentDescription = null,
                modifier = Modifier.size(200.dp, 150.dp),
                contentScale = ContentScale.Fit
            )
            Text("暂无消息", color = Color(0xFFABABAB), fontSize = 15.sp, modifier = Modifier.padding(top = 10.dp))
        }
    }
}

@Composable
fun MessageNavItem(title: String, iconUrl: String, count: Int, onClick: () -> Unit) {
    Column(
        modifier = Modifier.clickable { onClick() },
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box {
            AsyncImage(
                model = iconUrl,
                contentDescription = title,
                modifier = Modifier.size(55.dp)
            )
            if (count > 0) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 10.dp, y = (-5).dp)
                        .background(Color(0xFFFF3E3E), RoundedCornerShape(50))
                        .padding(horizontal = 6.dp, vertical = 1.dp)
                ) {
                    Text(
                        "+$count",
                        color = Color.White,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
        Text(title, color = Color(0xFF333333), fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp))
    }
}
