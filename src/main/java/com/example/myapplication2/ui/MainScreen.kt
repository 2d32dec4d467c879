/*
 * Hosts the five root tabs and the bottom bar that switches between them. selected picks which
 * root screen fills the space above the bar. showBottomBar hides the bar while a tab reports,
 * through the enter and exit callbacks, that it has opened a sub-page. goWelfare lets any tab jump
 * to the welfare tab and brings the bar back. ScopedViewModels gives a composable subtree a
 * ViewModelStore of its own that is cleared when the subtree leaves composition; MainScreen and
 * the detail screens wrap themselves in it.
 */
package com.example.myapplication2.ui

import android.app.Activity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import com.example.myapplication2.ad.InterstitialAdManager

/**
 * Order matters: a tab's index is the value stored in selected, so welfare must stay at index 2
 * for goWelfare and the ad check. All five tabs use the same pair of drawable names.
 */
private val tabs = listOf(
    TabItem("首页", "ic_tab", "ic_tab_active"),
    TabItem("广场", "ic_tab", "ic_tab_active"),
    TabItem("福利", "ic_tab", "ic_tab_active"),
    TabItem("消息", "ic_tab", "ic_tab_active"),
    TabItem("我的", "ic_tab", "ic_tab_active"),
)

/**
 * The main screen: one tab per root screen and a bottom bar, hidden while a tab shows a sub-page.
 * Its view models end with the session (logout or a NEED_LOGIN return), so the next login loads afresh.
 */
@Composable
fun MainScreen(onLogout: () -> Unit) = ScopedViewModels {
    val context = LocalContext.current
    var selected by remember { mutableIntStateOf(0) }
    var showBottomBar by remember { mutableStateOf(true) }
    // Tabs call enter when they open a sub-page and exit when they close it. Both callbacks only
    // toggle the bar.
    val enter = { showBottomBar = false }
    val exit = { showBottomBar = true }
    // A jump to welfare this way shows no interstitial, since only a bar tap triggers it.
    val goWelfare = { selected = 2; showBottomBar = true }

    Column(Modifier.fillMaxSize().background(Color.White)) {
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Only the selected tab is composed, so switching tabs drops the previous tab's
            // remembered UI state.
            when (selected) {
                3 -> MessageScreen(onEnterNotify = enter, onExitNotify = exit, onGoWelfare = goWelfare)
                2 -> WelfareScreen(onEnterEarnings = enter, onExitEarnings = exit)
                0 -> HomeScreen(onEnterCollection = enter, onExitCollection = exit, onGoWelfare = goWelfare)
                1 -> SquareScreen(onEnterSubPage = enter, onExitSubPage = exit, onGoWelfare = goWelfare)
                4 -> MineScreen(onLogout = onLogout, onEnterSubPage = enter, onExitSubPage = exit, onGoWelfare = goWelfare)
                else -> Box(Modifier.fillMaxSize())
            }
        }
        if (showBottomBar) {
            Row(Modifier.fillMaxWidth().background(Color.White).navigationBarsPadding().padding(vertical = 6.dp)) {
                tabs.forEachIndexed { index, tab ->
                    val active = index == selected
                    Column(
                        Modifier.weight(1f).clickable {
                            // The interstitial ad shows on the way into the welfare tab.
                            if (index == 2 && selected != 2) (context as? Activity)?.let { InterstitialAdManager.show(it) }
                            // Tapping the tab that is already active just sets the same index
                            // again.
                            selected = index
                        },
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Image(
                            painterResource(context.resources.getIdentifier(if (active) tab.activeIcon else tab.inactiveIcon, "drawable", context.packageName)),
                            contentDescription = null,
                            modifier = Modifier.size(22.dp)
                        )
                        Text(tab.title, fontSize = 11.sp, color = if (active) Color(0xFFFF6404) else Color(0xFF86909C))
                    }
                }
            }
        }
    }
}

/** Gives [content] view models of its own, cleared when it leaves the screen. */
@Composable
fun ScopedViewModels(content: @Composable () -> Unit) {
    // remember keeps one store for the life of this composition, so recompositions reuse the same
    // view models.
    val owner = remember { object : ViewModelStoreOwner { override val viewModelStore = ViewModelStore() } }
    // Clearing the store calls each view model's onCleared, which also cancels its viewModelScope
    // work.
    DisposableEffect(owner) { onDispose { owner.viewModelStore.clear() } }
    // viewModel() calls inside content resolve against this owner instead of the activity.
    CompositionLocalProvider(LocalViewModelStoreOwner provides owner, content = content)
}
