package com.example.myapplication2.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.example.myapplication2.network.VideoModel

private fun noAction() {
}

private fun noActionTwo() {
}

private fun noActionThree() {
}

private fun getSelectedVideo(state: MutableState<VideoModel?>): VideoModel? {
    return state.value
}

private fun getSelectedVideoTwo(state: MutableState<VideoModel?>): VideoModel? {
    return state.value
}

private fun getShowScreen(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setShowScreen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getIsCameraMode(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setIsCameraMode(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getActivationKey(state: MutableState<Int>): Int {
    return state.value
}

private fun setActivationKey(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun getVideoUrl(state: MutableState<String?>): String? {
    return state.value
}

private fun getPageZoomValue(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setPageZoomValue(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getCondition(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setCondition(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getCount(state: MutableState<Int>): Int {
    return state.value
}

private fun setCount(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun getMyText(state: MutableState<String>): String {
    return state.value
}

private fun getEnabled(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun closeAll(onClick: () -> Unit, state: MutableState<VideoModel?>) {
    // The selection is cleared before the callback runs, so the callback already sees null.
    setSelectedVideo(state, null)
    onClick()
}

private fun closeAllTwo(onClick: () -> Unit, state: MutableState<VideoModel?>) {
    setSelectedVideoTwo(state, null)
    onClick()
}

private fun getImeBottom(state: MutableState<Dp>): Dp {
    return state.value
}

private fun setImeBottom(state: MutableState<Dp>, value: Dp) {
    state.value = value
}

// Tracks the keyboard (IME) height in dp while the effect is active.
private fun DisposableEffectScope.observeImeInsets(
    view: View,
    density: Density,
    state: MutableState<Dp>
): DisposableEffectResult {
    // Setting a listener replaces any listener already on this view, so only one such observer can
    // be active per view at a time.
    ViewCompat.setOnApplyWindowInsetsListener(view) { _, insets ->
        setImeBottom(state, with(density) { insets.getInsets(WindowInsetsCompat.Type.ime()).bottom.toDp() })
        // The insets are returned unchanged, so this listener does not consume them.
        insets
    }
    return onDispose {
        // Clearing with null also removes any listener set by other code in the meantime.
        ViewCompat.setOnApplyWindowInsetsListener(view, null)
    }
}

private fun closeWithFlag(onClick: () -> Unit, state: MutableState<Boolean>) {
    // The callback runs before the flag is cleared, so it still sees the screen as shown.
    onClick()
    setShowScreen(state, false)
}

private fun openWithFlag(onClick: () -> Unit, state: MutableState<Boolean>) {
    onClick()
    setShowScreen(state, true)
}

private fun countVideos(state: State<List<VideoModel>>): Int {
    return videoListOf(state).size
}
