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
import androidx.compose.foundation.lazy.items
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
import kotlinx.coroutines.delay

/* ─────────────────────────────────────────────
   3. 评论弹窗 —— 高度 480dp，点空白区关闭
   ───────────────────────────────────────────── */

// 品牌橙：用于「发送 / 取消」操作文字
private val OrangeColor = Color(0xFFFF6404)

/**
 * The caller owns all the state. sheetOffset is read as dp and lifts the 480dp panel by that
 * amount, so 100f moves it 100dp up from the bottom.
 */
@Composable
fun CollectionSheet(
    showSheet: MutableState<Boolean>,
    showInput: MutableState<Boolean>,
    inputText: MutableState<String>,
    sheetOffset: MutableState<Float>,
    listState: LazyListState,
    comments: State<List<Comment>>,
    commentCount: State<Int>,
    inputFocusRequester: FocusRequester,
    canSend: State<Boolean>,
    isSending: State<Boolean>,
    model: CollectionViewModel
) {
    // 整页遮罩，点击关闭弹窗
    Box(modifier = Modifier.fillMaxSize()) {
        // The scrim is declared first, so it draws beneath the panel and covers the whole screen
        // behind it.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0x66000000))
                .clickable {
                    // Closing always resets all three states, so reopening shows the collapsed bar
                    // with an empty draft. The × button repeats this exactly, so keep both in
                    // sync.
                    showSheet.value = false
                    showInput.value = false
                    inputText.value = ""
                }
        )

        // 评论面板：高度 480dp，随 sheetOffset 上移
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(480.dp)
                .offset(y = (-sheetOffset.value).dp)
                .shadow(
                    elevation = 8.dp,
                    shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)
                )
                .background(color = Color(0xFFF3F3F5), shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
        ) {
            // 顶部：居中「X条评论」+ 右侧 × 关闭按钮
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 16.dp)
            ) {
                // 标题居中，加粗
                Text(
                    text = "${commentCount.value}条评论",
                    modifier = Modifier.align(Alignment.Center),
                    color = Color(0xFF333333),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium
                )
                // 右侧 × 关闭按钮
                Text(
                    text = "×",
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .clickable {
                            // Same reset as tapping the scrim.
                            showSheet.value = false
                            showInput.value = false
                            inputText.value = ""
                        },
                    color = Color(0xFF999999),
                    fontSize = 20.sp
                )
            }

            // 评论内容区（可滚动）
            if (comments.value.isNotEmpty()) {
                // listState is only attached while there are comments. In the empty state nothing
                // is bound to it.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    state = listState,
                    contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // This empty item has zero height but still takes one 4dp gap from spacedBy,
                    // so the first comment sits below index 0.
                    item {
                        // 无额外Spacer，紧凑排列
                    }
                    // Keys must be unique. A repeated comment id makes LazyColumn throw, and
                    // stable keys keep item state tied to the comment when the list changes.
                    items(comments.value, key = { it.id }) { comment ->
                        CommentBubbleItem(
                            comment = comment,
                            onLikeClick = { commentId, isLiked ->
                            }
                        )
                    }
                    // The final gap is 4dp spacing plus this 12dp spacer plus the 8dp bottom
                    // padding, 24dp in total, before the input bar.
                    item {
                        Spacer(modifier = Modifier.height(12.dp))
                    }
                }
            } else {
                // 空态：居中显示空态图标 + 文案
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Shown only when the list is empty. It replaces the LazyColumn and takes the
                    // same weighted space.
                    AsyncImage(
                        model = "https://cdn.shop.example/buy/pl.png",
                        contentDescription = "暂无评论",
                        modifier = Modifier.size(50.dp)
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = "这是一片荆草地，点击评论",
                        color = Color(0xFF979797),
                        fontSize = 14.sp
                    )
                }
            }

            // Only the collapsed bar applies navigationBarsPadding. The input row does not.
            if (showInput.value) {
                // 输入态：输入框 + 发送/取消
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White)
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // 输入框：灰底圆角，用TextField实现输入
                    TextField(
                        value = inputText.value,
                        onValueChange = { inputText.value = it },
                        modifier = Modifier
                            .weight(1f)
                            .focusRequester(inputFocusRequester),
                        placeholder = { Text("快点发表评论，结交更多新朋友！", fontSize = 14.sp) },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                        keyboardActions = KeyboardActions(
                            onSend = {
                                if (canSend.value && !isSending.value) {
                                    // Capture the draft before clearing it so the text sent is
                                    // exactly what was typed. The canSend and isSending guard
                                    // means repeated Send key presses during a request never send
                                    // twice.
                                    val text = inputText.value
                                    inputText.value = ""
                                    showInput.value = false
                                    model.sendComment(text)
                                }
                            }
                        ),
                        singleLine = true,
                        shape = RoundedCornerShape(21.dp),
                        colors = TextFieldDefaults.colors(
                            focusedContainerColor = Color(0xFFF3F3F5),
                            unfocusedContainerColor = Color(0xFFF3F3F5),
                            focusedIndicatorColor = Color.Transparent,
                            unfocusedIndicatorColor = Color.Transparent
                        )
                    )

                    Spacer(modifier = Modifier.width(10.dp))

                    // 输入框有字时显示「发送」(橙色文字)；无字时显示「取消」(橙色文字)
                    if (inputText.value.isNotEmpty()) {
                        // The Send label appears for any non-empty text, but sending still depends
                        // on canSend. Text the model rejects shows Send that does nothing.
                        Text(
                            text = "发送",
                            modifier = Modifier.clickable {
                                // Same guard and order as the keyboard Send action. Keep the two
                                // paths in step.
                                if (canSend.value && !isSending.value) {
                                    // 点击发送：先清空输入、收起输入态，再发请求
                                    val text = inputText.value
                                    inputText.value = ""
                                    showInput.value = false
                                    model.sendComment(text)
                                }
                            },
                            color = OrangeColor,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Medium
                        )
                    } else {
                        // Cancel shows only when the draft is empty. Clearing it again keeps the
                        // reset the same as the other close paths.
                        Text(
                            text = "取消",
                            modifier = Modifier.clickable {
                                showInput.value = false
                                inputText.value = ""
                            },
                            color = OrangeColor,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }

                // 进入输入态时自动聚焦输入框
                LaunchedEffect(Unit) {
                    // Wait 80 ms before asking for focus so the TextField has time to be laid out
                    // and attached.
                    delay(80)
                    // requestFocus throws if the requester is not yet attached to a node, so a
                    // failed attempt is swallowed and simply leaves the field unfocused.
                    kotlin.runCatching { inputFocusRequester.requestFocus() }
                }
            } else {
                // 收起状态的评论条：点击进入输入态
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White)
                        .navigationBarsPadding()
                        .clickable {
                            // 打开输入框
                            showInput.value = true
                        }
                        .padding(horizontal = 16.dp, vertical = 12.dp)
                ) {
                    Text(
                        text = "快点发表评论，结交更多新朋友哟！",
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color(0xFFF3F3F5), RoundedCornerShape(21.dp))
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        color = Color(0xFF979797),
                        fontSize = 14.sp
                    )
                }
            }
        }
    }
}
