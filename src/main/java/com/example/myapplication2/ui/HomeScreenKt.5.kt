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

/**
 * One accent color is shared by the Send and Cancel labels, so they look the same when they swap.
 */
private val HomeOrangeColor = Color(0xFFFF6404)

// Builds the comment sheet: its dimmed backdrop, the title row with count and close
// control, the comment list or empty state, and the reply input row.
@Composable
private fun HomeScreenContent(
    isSheetOpen: MutableState<Boolean>,
    isInputOpen: MutableState<Boolean>,
    replyText: MutableState<String>,
    sheetOffset: MutableState<Float>,
    listState: LazyListState,
    comments: State<List<CommentItem>>,
    commentTotal: State<Int>,
    focusRequester: FocusRequester,
    replyTarget: State<Any?>,
    model: HomeViewModel,
    pendingTarget: MutableState<Any?>
) {
    // Height is in dp, fixed at 480. The list or empty state takes whatever the title row and the
    // bottom input area leave over.
    val sheetHeight = 480
    Box(
        modifier = Modifier.fillMaxSize()
    ) {
        // 背景遮罩
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0x66000000))
                .clickable {
                    // The backdrop and the "×" control get the same three states, so tapping
                    // outside and closing both reach the sheet, input and reply text.
                    onBackgroundClick(isSheetOpen, isInputOpen, replyText)
                }
        )
        // 评论 sheet 主体
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(sheetHeight.dp)
                .offset(y = (-readSheetOffset(sheetOffset)).dp)
                .shadow(
                    elevation = 8.dp,
                    shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)
                )
                .background(
                    color = Color(0xFFF3F3F5),
                    shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)
                )
        ) {
            // 标题栏
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 16.dp)
            ) {
                // The count comes from commentTotal, not from the size of comments. The title can
                // therefore differ from the number of items loaded.
                Text(
                    text = "${readCommentCount(commentTotal)}条评论",
                    modifier = Modifier.align(Alignment.Center),
                    color = Color(0xFF333333),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium
                )
                Text(
                    text = "×",
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .clickable {
                            onCloseClick(isSheetOpen, isInputOpen, replyText)
                        },
                    color = Color(0xFF999999),
                    fontSize = 20.sp
                )
            }

            // 评论列表或空态
            if (readComments(comments).isNotEmpty()) {
                // listState is passed in by the caller. It outlives this list when the empty state
                // replaces the list and later brings it back.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    state = listState,
                    contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // this is the LazyListScope, so buildComments adds the items straight into
                    // this LazyColumn.
                    buildComments(comments, this)
                }
            } else {
                // 空态
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The icon is loaded over the network. The 50dp size holds its space even
                    // before or without a loaded image.
                    AsyncImage(
                        model = "https://assets.example/buy/pl.png",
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

            // 底部评论输入区
            if (readIsInputOpen(isInputOpen)) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White)
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // singleLine keeps Enter from adding a newline, so the IME shows and sends the
                    // Send action.
                    TextField(
                        value = readReplyText(replyText),
                        onValueChange = {
                            onInputChange(replyText, it)
                        },
                        modifier = Modifier
                            .weight(1f)
                            .focusRequester(focusRequester),
                        singleLine = true,
                        placeholder = {
                            Text(
                                "说点什么",
                                color = Color(0xFF999999),
                                fontSize = 15.sp
                            )
                        },
                        keyboardOptions = KeyboardOptions(
                            imeAction = ImeAction.Send
                        ),
                        keyboardActions = KeyboardActions(
                            onSend = {
                                onKeyboardSend(model, replyTarget, pendingTarget, replyText, isInputOpen, this)
                            }
                        ),
                        shape = RoundedCornerShape(21.dp),
                        colors = TextFieldDefaults.colors(
                            focusedContainerColor = Color(0xFFF3F3F5),
                            unfocusedContainerColor = Color(0xFFF3F3F5),
                            focusedIndicatorColor = Color.Transparent,
                            unfocusedIndicatorColor = Color.Transparent
                        )
                    )

                    Spacer(modifier = Modifier.width(10.dp))

                    // The trailing button follows the text. With any text it sends, with none it
                    // cancels, so this button never calls onSendClick with empty text. The
                    // keyboard Send action has no such check.
                    if (readReplyText(replyText).isNotEmpty()) {
                        Text(
                            text = "发送",
                            modifier = Modifier.clickable {
                                onSendClick(model, replyTarget, pendingTarget, replyText, isInputOpen)
                            },
                            color = HomeOrangeColor,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Medium
                        )
                    } else {
                        Text(
                            text = "取消",
                            modifier = Modifier.clickable {
                                onCancelClick(isInputOpen, replyText)
                            },
                            color = HomeOrangeColor,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }

                // The Unit key runs this once each time the input row enters composition and
                // cancels it when the row leaves. Effects run after composition, after the
                // focusRequester is attached to the TextField above, so the focus request has a
                // target.
                LaunchedEffect(Unit, focusRequestEffect(focusRequester))
            } else {
                // clickable comes before padding, so the whole padded bar opens the input, not
                // just the hint text. Only this collapsed bar applies navigationBarsPadding. The
                // open input row does not.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White)
                        .navigationBarsPadding()
                        .clickable { onEmptyClick(isInputOpen) }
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
