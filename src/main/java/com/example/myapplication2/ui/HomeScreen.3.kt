package com.example.myapplication2.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

// The bottom comment sheet of the home screen: its header, the comment list or empty state, and the input row.

/* ========== 首页内容 ========== */
@Composable
fun HomeScreenContent(
    state: MutableState<Boolean>,
    state1: MutableState<Boolean>,
    state2: MutableState<String>,
    state3: MutableState<Float>,
    state4: LazyListState,
    state5: State<List<Any>>,
    state6: State<String>,
    requester: FocusRequester,
    state7: State<Boolean>,
    model: HomeViewModel,
    state8: MutableState<Boolean>
) {
    // The scrim is drawn before the sheet, so taps inside the sheet reach the sheet and only taps
    // outside it dismiss.
    Box(modifier = Modifier.fillMaxSize()) {

        /* ===== 1. 全屏蒙层，点任意位置关闭 ===== */
        Box(
            modifier = Modifier.fillMaxSize().background(Color(0x66000000))
                .clickable { dismissSheet(state, state1, state2) }
        )

        /* ===== 2. 评论高层 ===== */
        Column(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(480.dp)
                .offset(y = -sheetOffset(state3).dp)
                .shadow(8.dp, RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                .background(Color(0xFFF3F3F5), RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
        ) {
            /* 头部 */
            Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp)) {
                Text("${commentCount(state6)}条评论", color = Color(0xFF333333), fontSize = 16.sp, fontWeight = FontWeight.Medium, modifier = Modifier.align(Alignment.Center))
                Text("×", color = Color(0xFF999999), fontSize = 20.sp, modifier = Modifier.align(Alignment.CenterEnd).clickable { closeSheet(state, state1, state2) })
            }

            /* 列表 or 空态 */
            if (comments(state5).isNotEmpty()) {
                // weight(1f) gives the list whatever height is left in the fixed 480dp sheet after
                // the header and input row. The input row therefore stays pinned at the bottom
                // however many comments there are.
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    state = state4,
                    contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    content = { commentItems(state5, this) }
                )
            } else {
                // The empty state takes the same weight as the list, so the input row keeps its
                // position when the list is empty.
                Column(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    AsyncImage(model = "https://images.example/buy/pl.png", contentDescription = "暂无评论", modifier = Modifier.size(50.dp))
                    Spacer(modifier = Modifier.height(8.dp))
                    Text("这是一片荆草地，点击评论", color = Color(0xFF979797), fontSize = 14.sp)
                }
            }

            /* 输入条 */
            if (isInputVisible(state1)) {
                Row(modifier = Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {

                    // The keyboard's Send action and the send label both send with the same
                    // states. The IME path also passes its KeyboardActionScope.
                    TextField(
                        value = inputText(state2),
                        onValueChange = { onInputChange(state2, it) },
                        modifier = Modifier.weight(1f).focusRequester(requester),
                        placeholder = { inputPlaceholder() },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                        keyboardActions = KeyboardActions(onSend = { onImeSend(model, state7, state8, state2, state1, this) }),
                        singleLine = true, shape = RoundedCornerShape(21.dp),
                        colors = TextFieldDefaults.colors(focusedContainerColor = Color(0xFFF3F3F5), unfocusedContainerColor = Color(0xFFF3F3F5), focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent)
                    )

                    Spacer(modifier = Modifier.width(10.dp))

                    // With empty text the trailing label is cancel rather than send, so the send
                    // label is never tappable with nothing typed.
                    if (inputText(state2).isNotEmpty()) {
                        Text("发送", color = HomeOrangeColor, fontSize = 15.sp, fontWeight = FontWeight.Medium, modifier = Modifier.clickable { onSendClick(model, state7, state8, state2, state1) })
                    } else {
                        Text("取消", color = HomeOrangeColor, fontSize = 15.sp, fontWeight = FontWeight.Medium, modifier = Modifier.clickable { onCancelClick(state1, state2) })
                    }
                }
                // Focus the input once the row is shown
                LaunchedEffect(Unit) { requester.requestFocus() }
            } else {
                // clickable comes before padding, so the whole padded bar is the tap target, not
                // just the inner text. navigationBarsPadding keeps the bar above the system
                // navigation bar.
                Box(modifier = Modifier.fillMaxWidth().background(Color.White).navigationBarsPadding().clickable { onOpenInput(state1) }.padding(horizontal = 16.dp, vertical = 12.dp)) {
                    Text("快点发表评论，结交更多新朋友哟！", modifier = Modifier.fillMaxWidth().background(Color(0xFFF3F3F5), RoundedCornerShape(21.dp)).padding(horizontal = 16.dp, vertical = 10.dp), color = Color(0xFF979797), fontSize = 14.sp)
                }
            }
        }
    }
}

/**
 * Shared by the send and cancel labels so both stay the same colour.
 */
private val HomeOrangeColor = Color(0xFFFF6404)
