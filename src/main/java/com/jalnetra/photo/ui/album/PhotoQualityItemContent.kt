/*
 * Draws the placeholder card of a lazy list: a centered icon over a headline and a hint, both
 * picked from the same three cases. A search still in progress (requested true) comes first, then
 * an empty currentRows list, then a non-empty list; in Chinese they read as searching, no analysis
 * results yet, and nothing to confirm in this category.
 */
package com.jalnetra.photo.ui.album

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ImageSearch
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.data.local.PhotoQualityEntity
import com.jalnetra.photo.ui.components.AppSurface
import com.jalnetra.photo.ui.theme.ThemeChrome

/**
 * Reading requested.value inside invoke subscribes this content to that state, so flipping the
 * flag recomposes it with the matching texts.
 */
class PhotoQualityItemContent(private val accent: Color, private val currentRows: List<PhotoQualityEntity>, private val chrome: ThemeChrome, private val requested: MutableState<Boolean>) {
        @Composable
        operator fun invoke(scope: LazyItemScope) {
                AppSurface(Modifier.fillMaxWidth()) {
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 36.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                                // The icon has no content description, and its tint is the accent
                                // at 65% alpha.
                                Icon(Icons.Rounded.ImageSearch, null, modifier = Modifier.size(38.dp), tint = accent.copy(alpha = 0.65f))
                                // Branch order decides the text: with requested true and 3 rows
                                // the searching text still wins; with requested false and 0 rows
                                // the no-results text shows; only false with rows reaches the last
                                // branch.
                                Text(when { requested.value -> "正在寻找需要关注的照片"; currentRows.isEmpty() -> "还没有分析结果"; else -> "此分类暂无待确认照片" }, color = chrome.onBackground, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                                // The hint tests the same conditions in the same order, so it
                                // always comes from the same case as the headline.
                                Text(when { requested.value -> "结果会陆续显示，请保持应用在前台。"; currentRows.isEmpty() -> "点击上方按钮，开始分析照片画面。"; else -> "可以查看其他分类，或稍后再次分析。" }, color = chrome.muted, fontSize = 12.sp, textAlign = TextAlign.Center)
                        }
                }
        }
}
