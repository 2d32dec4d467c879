package com.example.myapplication2.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * The Int argument is ignored, so every item renders the same.
 */
object ComposableSingletonsWelfareScreen {

    // 用于占位的空广告视频项。
    internal val adVideoItem: @Composable LazyItemScope.(Int) -> Unit = {
        AdVideoItem("---", false)
    }
}
