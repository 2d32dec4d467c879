package com.example.myapplication2.ui

import androidx.compose.runtime.DisposableEffectResult

// Pauses the video timer when the detail screen leaves the composition.
class FeaturedVideoDetailDisposeEffect(
    private val viewModel: FeaturedVideoDetailViewModel
) : DisposableEffectResult {
    /**
     * Compose calls this once, on key change or on leaving composition.
     */
    override fun dispose() {
        viewModel.pauseTimer()
    }
}
