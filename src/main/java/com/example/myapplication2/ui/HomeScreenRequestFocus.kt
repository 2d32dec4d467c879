/*
 * Moves focus to the composable the given requester is attached to, with nothing else done.
 */
package com.example.myapplication2.ui

import androidx.compose.ui.focus.FocusRequester

/**
 * Call after composition attaches the requester, otherwise requestFocus throws.
 */
fun requestHomeFocus(focusRequester: FocusRequester) {
    focusRequester.requestFocus()
}
