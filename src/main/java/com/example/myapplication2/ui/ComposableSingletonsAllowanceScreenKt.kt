package com.example.myapplication2.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each value is built once, when this object is first used, and then shared by every caller. None
 * of them should capture state that changes.
 */
internal object `ComposableSingletons$AllowanceScreenKt` {

        /**
         * Modifier order matters here. The top 8dp padding comes before clip and background, so it
         * stays a clear gap above the card. The last padding falls inside the white area and gives
         * 22 + 16 + 22 = 60dp above and below the content.
         */
        internal val `lambda$-1415977778`: @Composable LazyItemScope.() -> Unit = {
                androidx.compose.foundation.layout.Box(modifier =
                        androidx.compose.ui.Modifier.Companion
                                .fillMaxWidth()
                                .padding(top = 8.dp)
                                .clip(
                                        androidx.compose.foundation.shape
                                                .RoundedCornerShape(12.dp)
                                )
                                .background(
                                        color = androidx.compose.ui.graphics.Color.Companion.White
                                )
                                .padding(vertical = 22.dp + 16.dp + 22.dp), // 卡片垂直内边距

                        contentAlignment =
                                androidx.compose.ui.Alignment
                                        .Companion
                                        .Center // 内容居中（图片/文字）
                ) {
                        androidx.compose.foundation.layout.Column(
                                verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
                                horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally
                        ) {
                                // The fixed 175x130dp size holds the layout steady while Coil
                                // loads the image or if loading fails. A null contentDescription
                                // leaves the image out for accessibility services, so the caption
                                // below carries the meaning.
                                coil.compose.AsyncImage(
                                        model = "https://images.example/buy/none_sju.jpg", // Coil
                                        // 加载空占位图
                                        contentDescription = null,
                                        modifier = androidx.compose.ui.Modifier
                                                        .size(
                                                                width = 175.dp,
                                                                height = 130.dp
                                                        )
                                )
                                androidx.compose.foundation.layout.Spacer(
                                        modifier = androidx.compose.ui.Modifier
                                                        .height(12.dp)
                                )
                                // Color with a Long reads the value as packed 0xAARRGGBB.
                                androidx.compose.material3.Text(
                                        text = "暂无数据",
                                        color = androidx.compose.ui.graphics.Color(
                                                color = 4289440683L
                                        ),
                                        fontSize = 15.sp,
                                        fontWeight = androidx.compose.ui.text.font.FontWeight
                                                        .Companion
                                                        .Medium,
                                        letterSpacing = 1.sp,
                                )
                        }
                }
        } // 空内容：垂直+水平居中

        /**
         * The spinner item gets 8dp above and below and is centered across the full width.
         */
        internal val `lambda$1460779717`: @Composable LazyItemScope.() -> Unit = {
                androidx.compose.foundation.layout.Box(modifier = androidx.compose.ui.Modifier.Companion
                        .fillMaxWidth()
                        .padding(vertical = 8.dp), contentAlignment = androidx.compose.ui.Alignment.Companion.Center) {
                        // This color value is the same one the confirm label uses, so change both
                        // together.
                        androidx.compose.material3.CircularProgressIndicator(
                                modifier = androidx.compose.ui.Modifier.Companion
                                        .size(24.dp), // 加载动画大小
                                color = androidx.compose.ui.graphics.Color(4294927364), // 橙色
                                strokeWidth = 2.dp,
                        )
                }
        } // 加载动画：垂直居中

        internal val `lambda$1500990824`: @Composable RowScope.() -> Unit = {
                androidx.compose.material3.Text(text = "确定", color = androidx.compose.ui.graphics.Color(4294927364))
        } // 确认按钮颜色

        /**
         * Cancel uses a different color value from confirm.
         */
        internal val `lambda$1911601190`: @Composable RowScope.() -> Unit = {
                androidx.compose.material3.Text(text = "取消", color = androidx.compose.ui.graphics.Color(4284900966))
        } // 取消按钮颜色
}
