/*
 * Effect result that clears the view's window insets listener, by setting it to null, when its
 * effect is disposed.
 */
package com.example.myapplication2.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.ViewCompat

internal class ViewInsetsDisposable(private val view: View) : DisposableEffectResult {
    override fun dispose() {
        ViewCompat.setOnApplyWindowInsetsListener(view, null)
    }
}
