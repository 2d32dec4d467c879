/*
 * Builds the profile editing page from EditProfileViewModel state, with one row per field. Tapping
 * an editable row opens a choice or text dialog whose result goes straight to the matching save
 * call. A single dialog string selects which dialog is open, and closing sets it back to empty.
 * The avatar row launches the system content picker and passes the picked image through
 * copyPickedImage to uploadAvatar. Toasts and the loading spinner follow view-model state, and
 * init runs once on entry.
 */
package com.example.myapplication2.ui

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage

/**
 * Both the zodiac choice list and the saved value come from this list. The index the dialog
 * returns therefore always maps to the name shown, and reordering the list only changes the
 * display order.
 */
private val zodiacs = listOf("白羊座", "金牛座", "双子座", "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "摩羯座", "水瓶座", "双鱼座")

/**
 * The profile editing page: avatar, gender, birth, zodiac, address and hometown, each saved on its
 * own as the user picks or enters it.
 */
@Composable
fun EditProfileScreen(
    onBack: () -> Unit,
    viewModel: EditProfileViewModel = viewModel()
) {
    val context = LocalContext.current
    val state by viewModel.uiState.collectAsState()
    // Empty means no dialog. The values gender, birth, zodiac, address and hometown select a
    // dialog in the when below, and any other value shows none.
    var dialog by remember { mutableStateOf("") }
    // Cancelling the picker gives a null uri, so nothing is uploaded. Otherwise the image goes
    // through copyPickedImage with the avatar_ prefix, and the result goes to uploadAvatar.
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) viewModel.uploadAvatar(copyPickedImage(context, uri, "avatar_"))
    }

    LaunchedEffect(Unit) { viewModel.init() }
    // Each non-empty message is shown once as a short toast, then clearToast is called. An empty
    // message, on first entry or after clearing, shows nothing.
    LaunchedEffect(state.toastMessage) {
        if (state.toastMessage.isNotEmpty()) {
            Toast.makeText(context, state.toastMessage, Toast.LENGTH_SHORT).show()
            viewModel.clearToast()
        }
    }
    BackHandler(onBack = onBack)

    Column(modifier = Modifier.fillMaxSize().background(Color(0xFFF5F6FA))) {
        Box(
            modifier = Modifier.fillMaxWidth().statusBarsPadding().background(Color.White).padding(horizontal = 16.dp, vertical = 14.dp)
        ) {
            Icon(
                Icons.Default.ArrowBack, contentDescription = "返回",
                modifier = Modifier.size(24.dp).align(Alignment.CenterStart).clickable { onBack() },
                tint = Color(0xFF333333)
            )
            Text("编辑资料", modifier = Modifier.align(Alignment.Center), color = Color(0xFF333333), fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        // The top padding comes before background, so it leaves a grey gap above the white rows
        // rather than inside them.
        Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(top = 12.dp).background(Color.White)) {
            // Passes its own content, so this row's value parameter is unused.
            EditProfileRow("头像", onClick = { avatarPicker.launch("image/*") }) {
                AsyncImage(
                    model = state.header, contentDescription = "头像",
                    modifier = Modifier.size(48.dp).clip(CircleShape).background(Color(0xFFEEEEEE)),
                    contentScale = ContentScale.Crop
                )
            }
            // Nickname has no onClick, so its row is not clickable and cannot be edited here.
            EditProfileRow("昵称", state.nickName)
            // Gender codes 1 and 2 map to 男 and 女, and any other code shows blank. The gender
            // dialog saves index 0 as 1 and index 1 as 2, keeping the same mapping.
            EditProfileRow("性别", when (state.gender) { "1" -> "男"; "2" -> "女"; else -> "" }, onClick = { dialog = "gender" })
            EditProfileRow("生日", state.birth, onClick = { dialog = "birth" })
            EditProfileRow("星座", state.zodiac, onClick = { dialog = "zodiac" })
            // Blank parts are dropped before joining, so province 浙江, a blank city and district 西湖
            // show as 浙江 西湖.
            EditProfileRow("所在地", listOf(state.province, state.city, state.district).filter { it.isNotBlank() }.joinToString(" "), onClick = { dialog = "address" })
            EditProfileRow("家乡", listOf(state.realProvince, state.realCity, state.realArea).filter { it.isNotBlank() }.joinToString(" "), onClick = { dialog = "hometown" })
        }
        // The spinner sits below the rows rather than over them, so the rows stay tappable while
        // it shows.
        if (state.isLoading) {
            Box(modifier = Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color(0xFFFF6404), strokeWidth = 2.dp)
            }
        }
    }

    val close = { dialog = "" }
    when (dialog) {
        "gender" -> ChoiceDialog("性别", listOf("男", "女"), close) { viewModel.saveGender(if (it == 0) "1" else "2") }
        "zodiac" -> ChoiceDialog("星座", zodiacs, close) { viewModel.saveZodiac(zodiacs[it]) }
        "birth" -> FieldsDialog("生日", listOf("例如 1960-01-01" to state.birth), close) { viewModel.saveBirth(it[0]) }
        "address" -> FieldsDialog(
            "所在地", listOf("省" to state.province, "市" to state.city, "区/县" to state.district), close
        ) { viewModel.saveAddress(it[0], it[1], it[2]) }
        "hometown" -> FieldsDialog(
            "家乡", listOf("省" to state.realProvince, "市" to state.realCity, "区/县" to state.realArea), close
        ) { viewModel.saveHometown(it[0], it[1], it[2]) }
    }
}

/**
 * The row is clickable only when onClick is given. The default content shows value in grey.
 */
@Composable
private fun EditProfileRow(label: String, value: String = "", onClick: (() -> Unit)? = null, content: @Composable () -> Unit = {
    Text(value, fontSize = 14.sp, color = Color(0xFF999999))
}) {
    Row(
        modifier = Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable { onClick() } else Modifier)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, modifier = Modifier.weight(1f), fontSize = 15.sp, color = Color(0xFF333333))
        content()
    }
}

/** A list of choices; picking one closes the dialog and hands its index on. */
@Composable
private fun ChoiceDialog(title: String, options: List<String>, onDismiss: () -> Unit, onPick: (Int) -> Unit) {
    // confirmButton is empty, so the dialog closes only through a pick, 取消 or dismissal. A pick
    // calls onDismiss before onPick.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                options.forEachIndexed { i, option ->
                    Text(option, fontSize = 16.sp, modifier = Modifier.fillMaxWidth().clickable { onDismiss(); onPick(i) }.padding(vertical = 10.dp))
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消", color = Color(0xFF666666)) } }
    )
}

/** Text fields (hint to current value); 确定 hands the entered values on. */
@Composable
private fun FieldsDialog(title: String, fields: List<Pair<String, String>>, onDismiss: () -> Unit, onSave: (List<String>) -> Unit) {
    // remember has no key, so the fields take the current values once, when the dialog enters
    // composition. Closing empties dialog and removes the dialog, so each reopening starts from
    // the latest state, and 取消 discards edits.
    val values = remember { mutableStateListOf(*fields.map { it.second }.toTypedArray()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                fields.forEachIndexed { i, field ->
                    OutlinedTextField(value = values[i], onValueChange = { values[i] = it }, placeholder = { Text(field.first) }, singleLine = true)
                }
            }
        },
        confirmButton = { TextButton(onClick = { onDismiss(); onSave(values.toList()) }) { Text("确定", color = Color(0xFFFF6404)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消", color = Color(0xFF666666)) } }
    )
}
