package com.example.myapplication2.ui

import kotlinx.coroutines.CoroutineScope

/**
 * Runs as a suspend callback and only forwards the tab selection to viewModel.
 */
internal class MineScreenAlbumTabSelected(
    private val viewModel: MineViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.onAlbumTabSelected()
    }
}
