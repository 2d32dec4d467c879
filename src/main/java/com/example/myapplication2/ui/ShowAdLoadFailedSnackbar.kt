/*
 * Suspends while a snackbar tells the user the ad failed to load.
 */
package com.example.myapplication2.ui

import androidx.compose.material3.SnackbarHostState

suspend fun showAdLoadFailedSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("广告加载失败，请稍后再试")
}
