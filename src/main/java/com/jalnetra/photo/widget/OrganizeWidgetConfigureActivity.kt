/*
 * Runs the configuration screen the launcher opens when this home-screen widget is placed.
 * onCreate reads the widget id and the stored settings for it, plus one shared data snapshot, then
 * hands both to WidgetConfigureScreen. That screen keeps the user's choices in Compose state:
 * which contents are shown, which one is primary, and the layout. The same state drives
 * WidgetLivePreview, which redraws from it on every change. Saving stores the config, renders the
 * real widget from the same snapshot, and reports RESULT_OK. Any other exit leaves the preset
 * RESULT_CANCELED in place.
 */
package com.jalnetra.photo.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.ui.theme.AuroraBackground
import com.jalnetra.photo.ui.theme.Ink
import com.jalnetra.photo.ui.theme.LocalAppAccent
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import com.jalnetra.photo.ui.theme.PhotoTheme

/** 桌面放置挂件时系统打开的配置页：保存偏好、渲染挂件，再把 id 交回系统。 */
class OrganizeWidgetConfigureActivity : ComponentActivity() {
    /**
     * The launcher passes the new widget's id in the intent. If the extra is missing, it falls
     * back to INVALID_APPWIDGET_ID and the screen closes at once.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appWidgetId = intent.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        )
        // The reply must carry the same widget id, both on cancel and on save. Building it once
        // lets both results reuse it.
        val result = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        // Leaving without saving (back, 取消) tells the launcher not to place the widget.
        setResult(RESULT_CANCELED, result)
        // Without a real id there is nothing to configure or render, so the activity finishes with
        // the cancel result already set.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }
        val config = OrganizeWidgetStore.readConfig(this, appWidgetId)
        // The snapshot is read only once here. The preview and the saved widget render the same
        // values, which do not refresh while the screen is open.
        val snapshot = OrganizeWidgetStore.read(this)
        setContent {
            PhotoTheme {
                AuroraBackground {
                    // Order on save matters: the config is written before the widget is rendered,
                    // and setResult runs before finish. That way the launcher receives RESULT_OK
                    // with the id and keeps the widget.
                    WidgetConfigureScreen(
                        config = config,
                        snapshot = snapshot,
                        onCancel = { finish() },
                        onSave = { saved ->
                            OrganizeWidgetStore.saveConfig(this, appWidgetId, saved)
                            OrganizeWidgetRenderer.update(this, appWidgetId, snapshot)
                            setResult(RESULT_OK, result)
                            finish()
                        }
                    )
                }
            }
        }
    }
}

@Composable
private fun WidgetConfigureScreen(
    config: OrganizeWidgetConfig,
    snapshot: OrganizeWidgetSnapshot,
    onCancel: () -> Unit,
    onSave: (OrganizeWidgetConfig) -> Unit
) {
    // These states start from the stored config and then hold the user's edits. The config
    // parameter is only read on first composition, and nothing is stored until save.
    var selected by remember { mutableStateOf(config.contents) }
    var primary by remember { mutableStateOf(config.primary) }
    var layout by remember { mutableStateOf(config.layout) }
    val chrome = LocalThemeChrome.current
    val accent = LocalAppAccent.current

    Surface(modifier = Modifier.fillMaxSize(), color = Color.Transparent) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 22.dp)
        ) {
            Spacer(Modifier.height(20.dp))
            Text("配置相册整理助手", color = chrome.onBackground, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text("自由选择桌面上需要看到的内容，至少保留 1 项。", color = chrome.muted, fontSize = 13.sp)
            Spacer(Modifier.height(14.dp))
            // The preview is rebuilt from the live state on each recomposition, so every toggle
            // shows up immediately.
            WidgetLivePreview(OrganizeWidgetConfig(selected, primary, layout), snapshot)
            Spacer(Modifier.height(18.dp))

            // weight(1f) gives this scrolling block all the height left under the fixed preview.
            // The cancel and save buttons sit inside it, so on short screens they are reached by
            // scrolling.
            Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                Text("展示内容", color = chrome.onBackground, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(10.dp))
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One row is drawn per WidgetContent entry, in declaration order, whether the
                    // entry is selected or not.
                    WidgetContent.entries.forEach { content ->
                        val isSelected = content in selected
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(chrome.surface, RoundedCornerShape(16.dp))
                                .clickable {
                                    // At least one content item must stay selected
                                    if (isSelected) {
                                        // Removing the last selected item is silently ignored. If
                                        // the removed item was the primary, the first remaining
                                        // item becomes primary. Example: selected {A, B} with
                                        // primary A; tapping A leaves {B} with primary B.
                                        if (selected.size > 1) {
                                            selected = selected - content
                                            if (primary == content) primary = selected.first()
                                        }
                                    } else {
                                        selected = selected + content
                                    }
                                }
                                .padding(horizontal = 10.dp, vertical = 5.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // A null callback makes the checkbox display-only. Every toggle then
                            // goes through the row's click handler, which enforces the one-item
                            // minimum.
                            Checkbox(checked = isSelected, onCheckedChange = null)
                            Text(
                                content.label,
                                modifier = Modifier.weight(1f),
                                color = chrome.onBackground,
                                fontSize = 14.sp
                            )
                            // The primary marker appears only on selected rows, so primary can
                            // only be picked among shown items. The inner clickable takes the tap,
                            // so choosing primary does not also toggle the row.
                            if (isSelected) {
                                Row(
                                    modifier = Modifier.clickable { primary = content },
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    RadioButton(
                                        selected = primary == content,
                                        onClick = { primary = content }
                                    )
                                    Text("重点", color = chrome.muted, fontSize = 12.sp)
                                }
                            }
                        }
                    }
                }

                Spacer(Modifier.height(24.dp))
                Text("布局方式", color = chrome.onBackground, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(10.dp))
                // The two options are mutually exclusive. Each option's callback simply overwrites
                // layout.
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    LayoutOption(
                        title = "重点展示",
                        description = "主内容更醒目",
                        selected = layout == WidgetLayout.FOCUS,
                        modifier = Modifier.weight(1f)
                    ) { layout = WidgetLayout.FOCUS }
                    LayoutOption(
                        title = "清单展示",
                        description = "信息更整齐",
                        selected = layout == WidgetLayout.LIST,
                        modifier = Modifier.weight(1f)
                    ) { layout = WidgetLayout.LIST }
                }

                Spacer(Modifier.height(28.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .background(chrome.surface, RoundedCornerShape(16.dp))
                            .clickable(onClick = onCancel)
                            .padding(vertical = 14.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("取消", color = chrome.muted, fontWeight = FontWeight.SemiBold)
                    }
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .background(accent, RoundedCornerShape(16.dp))
                            .clickable { onSave(OrganizeWidgetConfig(selected, primary, layout)) }
                            .padding(vertical = 14.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("添加到桌面", color = Ink, fontWeight = FontWeight.Bold)
                    }
                }
                Spacer(Modifier.height(20.dp))
            }
        }
    }
}

/**
 * Draws an approximation of the widget at a fixed 220dp height: a header row, then the contents in
 * the chosen layout. Values come from widgetValue for each content and the shared snapshot.
 */
@Composable
private fun WidgetLivePreview(config: OrganizeWidgetConfig, snapshot: OrganizeWidgetSnapshot) {
    val chrome = LocalThemeChrome.current
    val accent = LocalAppAccent.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(220.dp)
            .background(Color(0xF0141F2D), RoundedCornerShape(24.dp))
            .padding(14.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("相册整理助手", color = chrome.onBackground, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text("轻相册", color = chrome.muted, fontSize = 9.sp)
            }
            Text("打开 ›", color = accent, fontSize = 10.sp)
        }
        Spacer(Modifier.height(9.dp))
        // In FOCUS, the primary item gets the full-width card on top, and everything else goes
        // into a grid below it.
        if (config.layout == WidgetLayout.FOCUS) {
            PreviewPrimaryMetric(config.primary, widgetValue(config.primary, snapshot))
            // Example: contents [A, B, C, D] with primary B gives others [A, C, D]. That yields
            // grid rows [A, C] and [D]. D is the only weighted child in its row, so it spans the
            // full width.
            val others = config.contents.filterNot { it == config.primary }
            if (others.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                Column(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    verticalArrangement = Arrangement.spacedBy(5.dp)
                ) {
                    // Secondary items are shown two per row
                    others.chunked(2).forEach { row ->
                        Row(
                            modifier = Modifier.fillMaxWidth().weight(1f),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            row.forEach { content ->
                                PreviewGridMetric(
                                    content = content,
                                    value = widgetValue(content, snapshot),
                                    modifier = Modifier.weight(1f).fillMaxSize()
                                )
                            }
                        }
                    }
                }
            } else {
                // When the primary is the only item, this spacer takes up the remaining height.
                // The primary card then stays at the top instead of being centered.
                Spacer(Modifier.weight(1f))
            }
        } else {
            // In LIST, the primary gets no special treatment. Each selected item gets weight 1, so
            // four items split the space under the header into four equal rows.
            Column(
                modifier = Modifier.fillMaxWidth().weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                config.contents.forEach { content ->
                    PreviewListMetric(
                        content = content,
                        value = widgetValue(content, snapshot),
                        modifier = Modifier.fillMaxWidth().weight(1f)
                    )
                }
            }
        }
    }
}

/**
 * Emphasised card: the value above its label on the left, and a fixed "去看看 ›" hint on the right.
 * Both texts are cut to one line so long values cannot push the card taller.
 */
@Composable
private fun PreviewPrimaryMetric(content: WidgetContent, value: String) {
    val chrome = LocalThemeChrome.current
    val accent = LocalAppAccent.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0x1FFFFFFF), RoundedCornerShape(12.dp))
            .padding(horizontal = 10.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(
                value,
                color = accent,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
            Text(
                content.label,
                color = chrome.muted,
                fontSize = 9.sp,
                maxLines = 1
            )
        }
        Text("去看看 ›", color = accent, fontSize = 9.sp)
    }
}

/**
 * Compact tile with the value above the label. The caller's modifier supplies the weight and fill
 * that size it inside its grid row.
 */
@Composable
private fun PreviewGridMetric(content: WidgetContent, value: String, modifier: Modifier) {
    val chrome = LocalThemeChrome.current
    val accent = LocalAppAccent.current
    Column(
        modifier = modifier
            .background(Color(0x1FFFFFFF), RoundedCornerShape(11.dp))
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.Center
    ) {
        Text(value, color = accent, fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        Text(content.label, color = chrome.muted, fontSize = 8.sp, maxLines = 1)
    }
}

/**
 * Single list row with the label on the left, taking the spare width, and the value on the right.
 * The caller's modifier sets the row's share of the height.
 */
@Composable
private fun PreviewListMetric(content: WidgetContent, value: String, modifier: Modifier) {
    val chrome = LocalThemeChrome.current
    val accent = LocalAppAccent.current
    Row(
        modifier = modifier
            .background(Color(0x1FFFFFFF), RoundedCornerShape(10.dp))
            .padding(horizontal = 9.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            content.label,
            modifier = Modifier.weight(1f),
            color = chrome.muted,
            fontSize = 9.sp,
            maxLines = 1
        )
        Text(value, color = accent, fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/**
 * Selectable card used for the layout choice. When selected, the background becomes the accent
 * colour at 0.16 alpha and the title turns the accent colour. Otherwise it uses the normal surface
 * and text colours.
 */
@Composable
private fun LayoutOption(
    title: String,
    description: String,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit
) {
    val chrome = LocalThemeChrome.current
    val accent = LocalAppAccent.current
    Column(
        modifier = modifier
            .background(
                if (selected) accent.copy(alpha = 0.16f) else chrome.surface,
                RoundedCornerShape(16.dp)
            )
            .clickable(onClick = onClick)
            .padding(14.dp)
    ) {
        Text(title, color = if (selected) accent else chrome.onBackground, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text(description, color = chrome.muted, fontSize = 11.sp)
    }
}
