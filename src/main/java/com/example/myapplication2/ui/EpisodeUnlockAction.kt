/*
 * Acts as a () -> Unit click handler: it closes the episode sheet and, for an index other than the
 * pending one, calls tryUnlock with a callback that switches the view model to that episode.
 */
package com.example.myapplication2.ui

import android.app.Activity
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class EpisodeUnlockAction(
    private val index: Int,
    private val showEpisodeSheet: MutableState<Boolean>,
    private val pendingUnlockIndex: MutableState<Int>,
    private val coroutineScope: CoroutineScope,
    private val viewModel: CollectionModel,
    private val adUnlockedSet: MutableState<Set<Int>>,
    private val activity: Activity,
    private val snackbarHostState: SnackbarHostState
) : () -> Unit {
    override fun invoke() {
        showEpisodeSheet.value = false
        // Choosing the already pending index only closes the sheet; no unlock is attempted.
        if (index != pendingUnlockIndex.value) {
            tryUnlock(adUnlockedSet, activity, pendingUnlockIndex, coroutineScope, snackbarHostState, index) {
                coroutineScope.launch {
                    viewModel.switchToIndex(index)
                }
            }
        }
    }
}
