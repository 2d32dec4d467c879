package com.example.myapplication2.ui

import android.app.Activity
import android.view.View
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.example.myapplication2.ad.RewardAdManager
import com.example.myapplication2.model.VideoModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun readIntState(state: MutableState<Int>): Int = state.value

private fun writeIntState(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readFlagState(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Shows a rewarded ad unless the resource is already unlocked; -1 marks no pending unlock.
internal fun tryUnlock(unlockedResources: MutableState<Set<Int>>, activity: Activity, pendingUnlockResource: MutableState<Int>, scope: CoroutineScope, snackbarHostState: SnackbarHostState, resId: Int, onUnlocked: () -> Unit) {
    if (resId in unlockedResources.value) {
        onUnlocked()
    } else {
        // Every ad outcome resets the pending resource to -1, so a failed or unavailable ad never
        // leaves an unlock pending.
        RewardAdManager.show(activity, onReward = {
            unlockedResources.value = unlockedResources.value + resId
            writeIntState(pendingUnlockResource, -1)
            onUnlocked()
        }, onNotReady = {
            writeIntState(pendingUnlockResource, -1)
            scope.launch {
                showUnlockMessage2(snackbarHostState)
            }
        }, onError = {
            writeIntState(pendingUnlockResource, -1)
            scope.launch {
                showUnlockMessage3(snackbarHostState)
            }
        })
    }
}

internal suspend fun showUnlockMessage2(snackbarHostState: androidx.compose.material3.SnackbarHostState) {
    snackbarHostState.showSnackbar("Unlock ad is not ready yet", duration = SnackbarDuration.Short)
}

internal suspend fun showUnlockMessage3(snackbarHostState: androidx.compose.material3.SnackbarHostState) {
    snackbarHostState.showSnackbar("Failed to unlock ad", duration = SnackbarDuration.Short)
}

private fun readDialogState(state: MutableState<Boolean>): Boolean = state.value

internal fun writeDialogState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSecondDialogState(state: MutableState<Boolean>): Boolean = state.value

private fun writeSecondDialogState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readTextState(state: MutableState<String>): String = state.value

private fun readThirdDialogState(state: MutableState<Boolean>): Boolean = state.value

private fun writeThirdDialogState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readImeBottomState(state: MutableState<Dp>): Dp = state.value

private fun writeImeBottomState(state: MutableState<Dp>, value: Dp) {
    state.value = value
}

// Tracks the keyboard's bottom inset while the effect is active.
internal fun DisposableEffectScope.observeImeInsets(view: View, density: Density, imeBottom: MutableState<Dp>): DisposableEffectResult {
    // A view holds one such listener, so this replaces any listener set earlier.
    ViewCompat.setOnApplyWindowInsetsListener(view) { _, insets ->
        applyImeInsets(density, imeBottom, insets)
    }
    return onDispose {
        // Clearing the listener stops later inset changes from writing into state the disposed
        // effect no longer owns.
        ViewCompat.setOnApplyWindowInsetsListener(view, null)
    }
}

private fun applyImeInsets(density: Density, imeBottom: MutableState<Dp>, insets: WindowInsetsCompat): WindowInsetsCompat {
    // Inset pixels become Dp through the screen density: 840 px at density 2.625 gives 320 dp.
    writeImeBottomState(imeBottom, with(density) { insets.getInsets(WindowInsetsCompat.Type.ime()).bottom.toDp() })
    // The insets are returned unchanged, so none are consumed here.
    return insets
}

internal fun collectionCount(videos: State<List<VideoModel>>): Int = videos.value.size
