/*
 * Moves focus to whichever composable the given `FocusRequester` is attached to.
 */
package com.example.myapplication2.ui

import androidx.compose.ui.focus.FocusRequester

fun requestCommentInputFocus(focusRequester: FocusRequester) {
    focusRequester.requestFocus()
}
