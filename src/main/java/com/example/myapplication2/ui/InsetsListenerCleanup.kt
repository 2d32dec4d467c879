/*
 * Removes the view's window-insets listener when the Compose effect that returned this object is
 * disposed.
 */
package com.example.myapplication2.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.ViewCompat

class InsetsListenerCleanup(private val view: View) : DisposableEffectResult {
    override fun dispose() {
        ViewCompat.setOnApplyWindowInsetsListener(view, null)
    }
}
