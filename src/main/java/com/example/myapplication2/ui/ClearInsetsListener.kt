package com.example.myapplication2.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.ViewCompat

// Removes the window-insets listener installed via ViewCompat when disposed.
private class ClearInsetsListener(private val view: View) : DisposableEffectResult {
    /**
     * Passing null removes any listener on the view, including one set elsewhere.
     */
    override fun dispose() {
        ViewCompat.setOnApplyWindowInsetsListener(view, null)
    }
}
