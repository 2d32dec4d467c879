package com.example.myapplication2.ui

import androidx.compose.ui.focus.FocusRequester

// Moves focus to the given requester when the effect runs.
private suspend fun requestFocusEffect(focusRequester: FocusRequester) {
    // Throws if the requester isn't attached through Modifier.focusRequester yet, so call after
    // composition.
    focusRequester.requestFocus()
}
