/*
 * Shows a snackbar saying the episode stays locked because the ad wasn't finished.
 */
package com.example.myapplication2.ui

import androidx.compose.material3.SnackbarHostState

suspend fun showAdNotFinishedSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("未看完广告，无法解锁本集")
}
