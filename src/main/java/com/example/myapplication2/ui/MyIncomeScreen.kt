package com.example.myapplication2.ui

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * 我的收入: the balances of MyIncomeViewModel, its withdrawal tip, and the entries to the ad, team
 * and agent income pages (shown in place of this page).
 */
@Composable
fun MyIncomeScreen(onBack: () -> Unit, viewModel: MyIncomeViewModel = viewModel()) {
    val mallUsableSum by viewModel.mallUsableSum.collectAsState()
    val adSum by viewModel.adSum.collectAsState()
    val todayAdSum by viewModel.todayAdSum.collectAsState()
    val toast by viewModel.toast.collectAsState()
    val context = LocalContext.current
    var page by remember { mutableStateOf<String?>(null) }

    BackHandler { if (page != null) page = null else onBack() }
    LaunchedEffect(toast) {
        toast?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show(); viewModel.clearToast() }
    }
    when (page) {
        "广告收入" -> return AdIncomeScreen(onBack = { page = null })
        "团队收入" -> return TeamIncomeScreen(onBack = { page = null })
        "代理收入" -> return AgentIncomeScreen(onBack = { page = null })
    }

    Column(Modifier.fillMaxSize().background(Color(0xFFF8F8F8))) {
        IncomeTopBar("我的收入", onBack)
        Column(Modifier.padding(16.dp).fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White).padding(16.dp)) {
            Text("广告总余额(元)", fontSize = 14.sp, color = Color(0xFF666666))
            Text(yuan(adSum), fontSize = 28.sp, fontWeight = FontWeight.Bold, color = Color(0xFFFF6404))
            Text("今日广告收益(元)：${yuan(todayAdSum)}", fontSize = 13.sp, color = Color(0xFF999999))
            Text("商城余额(元)：${yuan(mallUsableSum)}", fontSize = 13.sp, color = Color(0xFF999999))
            Button(onClick = { viewModel.showWithdrawTip() }, Modifier.fillMaxWidth().padding(top = 12.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF6404))) {
                Text("提现", color = Color.White)
            }
        }
        listOf("广告收入", "团队收入", "代理收入").forEach { title ->
            Row(
                Modifier.fillMaxWidth().background(Color.White).clickable { page = title }.padding(horizontal = 16.dp, vertical = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(title, Modifier.weight(1f), fontSize = 15.sp, color = Color(0xFF333333))
                Icon(Icons.Default.KeyboardArrowRight, null, tint = Color(0xFF999999))
            }
        }
    }
}

/** Hundredths of a yuan as yuan with two decimals. */
fun yuan(fen: Long): String = "%.2f".format(fen / 100.0)

@Composable
fun IncomeTopBar(title: String, onBack: () -> Unit) {
    Box(Modifier.fillMaxWidth().background(Color.White).statusBarsPadding().padding(horizontal = 16.dp, vertical = 14.dp)) {
        Icon(Icons.Default.ArrowBack, "返回", Modifier.size(24.dp).align(Alignment.CenterStart).clickable { onBack() }, tint = Color(0xFF333333))
        Text(title, Modifier.align(Alignment.Center), color = Color(0xFF333333), fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }
}
