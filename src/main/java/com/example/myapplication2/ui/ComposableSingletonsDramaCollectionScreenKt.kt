package com.example.myapplication2.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object `ComposableSingletons$DramaCollectionScreenKt` {

        /**
         * The collection screen repeats this text, color and size, so edit both together.
         */
        internal val `lambda$-1714555953`: @Composable () -> Unit = {
                androidx.compose.material3.Text(
                        text = "快点发表评论，结交更多新朋友哟！",
                        color = androidx.compose.ui.graphics.Color(
                                color = 4288124823L
                        ),
                        fontSize = 14.sp,
                )
        }
}
