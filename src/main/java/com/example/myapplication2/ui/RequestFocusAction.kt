/*
 * Suspending wrapper that asks the given FocusRequester to take focus.
 */
package com.example.myapplication2.ui

import androidx.compose.ui.focus.FocusRequester

private suspend fun requestFocusAction(focusRequester: FocusRequester) {
    focusRequester.requestFocus()
}
