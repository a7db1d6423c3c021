/*
 * Adds one lazy-list item: a card holding a row of topic tabs, a multi-line feedback field and a
 * single-line contact field. The caller owns all state as MutableState values. A tab click writes
 * topic.value, and typing writes content.value or contact.value. Each change recomposes the item
 * from those values. The remaining count is never derived here; it is only displayed.
 */
package com.jalnetra.photo.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalnetra.photo.ui.components.GlassCard
import com.jalnetra.photo.ui.theme.ThemeChrome
import com.jalnetra.photo.ui.util.noRippleClickable

/** 极简"提交反馈"表单 */
internal fun LazyListScope.feedbackForm(
    chrome: ThemeChrome,
    fieldColors: TextFieldColors,
    topicOptions: List<String>,
    topic: MutableState<String>,
    accent: Color,
    content: MutableState<String>,
    remaining: Int,
    contact: MutableState<String>,
) = item {
    GlassCard(Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            // === 问题类型：带下划线的文字 tab ===
            Text("问题类型", color = chrome.muted, fontSize = 12.sp)
            Spacer(Modifier.height(10.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // SpaceBetween spreads the options across the full width, with the first at the
                // start and the last at the end.
                topicOptions.forEach { opt ->
                    val selected = opt == topic.value
                    Column(
                        modifier = Modifier
                            .noRippleClickable { topic.value = opt }
                            .padding(vertical = 2.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            opt,
                            color = if (selected) accent else chrome.muted,
                            fontSize = 13.sp,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                        )
                        Spacer(Modifier.height(6.dp))
                        Box(
                            Modifier
                                .height(2.dp)
                                .width(if (selected) 16.dp else 0.dp)
                                .background(accent, RoundedCornerShape(1.dp))
                        )
                    }
                }
            }

            // === 反馈内容 ===
            Spacer(Modifier.height(16.dp))
            Text("反馈内容", color = chrome.onBackground, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = content.value,
                onValueChange = { if (it.length <= 1000) content.value = it },
                modifier = Modifier.fillMaxWidth().height(150.dp),
                placeholder = { FeedbackFormPlaceholder(chrome) },
                supportingText = {
                    Text("$remaining", color = chrome.muted)
                },
                colors = fieldColors,
            )
            OutlinedTextField(
                value = contact.value,
                onValueChange = { contact.value = it.take(80) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("联系方式（选填）") },
                placeholder = { Text("手机号 / 邮箱", color = chrome.muted) },
                singleLine = true,
                colors = fieldColors,
            )
        }
    }
}
