package com.example.myapplication2.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * Both lambdas capture nothing, so each is built once with a fixed key and untracked (false); the
 * cast to Function3 is unchecked, hence the suppression.
 */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$AdIncomeScreenKt` {
    // Centered loading indicator row
    internal val `lambda$51813603`: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(
            51813603,
            false,
            @Composable { _: LazyItemScope ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White)
                        .padding(16.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The fixed 24.dp indicator plus 16.dp padding on each side makes this row
                    // 56.dp tall.
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        color = Color(4294927364L),
                        strokeWidth = 2.dp
                    )
                }
            }
        ) as Function3<LazyItemScope, Composer, Int, Unit>

    // Empty-state placeholder with image and text
    internal val `lambda$-132630598`: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -132630598,
            false,
            @Composable { _: LazyItemScope ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(400.dp)
                        .background(Color.White),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // A null contentDescription leaves the image out of accessibility services;
                    // the text below carries the meaning. The fixed 175×130 size keeps the layout
                    // from shifting while the image loads.
                    AsyncImage(
                        model = "https://cdn.example/buy/none_sp.jpg",
                        contentDescription = null,
                        modifier = Modifier.size(175.dp, 130.dp)
                    )
                    // Image, gap and text are centered as one group inside the fixed 400.dp
                    // column.
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        text = "暂无数据",
                        color = Color(4289440683L),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        ) as Function3<LazyItemScope, Composer, Int, Unit>
}
