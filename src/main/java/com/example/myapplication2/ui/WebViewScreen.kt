/*
 * Shows a web page inside the app under a title bar with a back button. The AndroidView factory
 * creates the WebView once, turns JavaScript on and loads url. Later recompositions reload only
 * when the view's current url differs from url. The system back key and the bar's arrow both call
 * onBack.
 */
package com.example.myapplication2.ui

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

/**
 * An in-app page: a title bar with back, and a WebView showing url.
 */
@Composable
fun WebViewScreen(url: String, title: String, onBack: () -> Unit) {
    // BackHandler consumes system back, so it leaves the screen rather than stepping back through
    // the page's history.
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize().background(Color.White).statusBarsPadding()) {
        Box(Modifier.fillMaxWidth().height(48.dp)) {
            IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart)) {
                Icon(Icons.Default.ArrowBack, contentDescription = "返回")
            }
            Text(title, fontSize = 17.sp, color = Color(0xFF1D2129), modifier = Modifier.align(Alignment.Center))
        }
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    // With a WebViewClient set, links the page follows load in this WebView
                    // instead of being handed to an external browser.
                    webViewClient = WebViewClient()
                    settings.javaScriptEnabled = true
                    loadUrl(url)
                }
            },
            update = { if (it.url != url) it.loadUrl(url) },
            modifier = Modifier.fillMaxSize()
        )
    }
}
