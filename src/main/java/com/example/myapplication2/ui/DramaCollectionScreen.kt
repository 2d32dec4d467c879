/*
 * Passes its arguments straight to the shared CollectionScreen. By default it uses a
 * DramaCollectionViewModel from the composition's ViewModel store.
 */
package com.example.myapplication2.ui

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * A short drama's collection: the collection screen (episodes, unlock by rewarded ad, comments,
 * likes, watch log) on the drama endpoints.
 */
@Composable
fun DramaCollectionScreen(
    cid: String,
    videoId: String,
    onBack: () -> Unit,
    viewModel: DramaCollectionViewModel = viewModel()
) {
    CollectionScreen(cid, videoId, onBack, viewModel)
}
