package com.example.myapplication2.ui

import androidx.compose.runtime.MutableState

/**
 * The index is fixed at construction, so each cell writes its own position on click.
 */
internal class MineScreenAlbumPreviewSelect(
    private val index: Int,
    private val albumPreviewIndex: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        albumPreviewIndex.value = index
    }
}
