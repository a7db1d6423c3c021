/*
 * Shows a dialog for editing the local note attached to one media item, loading the note from
 * MediaNoteStore when it opens and writing it back when the user saves. All state is keyed on the
 * item's URI string, so handing the dialog a different item resets the draft and restarts the
 * load. The text field and the confirm button stay disabled until the load succeeds. Saving runs
 * in a coroutine tied to this composable, and any way of dismissing the dialog is ignored while it
 * runs. The dialog closes itself only after a save succeeds.
 */
package com.jalnetra.photo.ui.organize.components

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.jalnetra.photo.data.MediaNoteStore
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.MediaType
import com.jalnetra.photo.ui.components.AppDialogActions
import com.jalnetra.photo.ui.components.AppDialogSurface
import com.jalnetra.photo.ui.components.MediaThumbnail
import com.jalnetra.photo.ui.theme.LocalAppAccent
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** 编辑单个媒体文件的本地备注，最多 1000 字。 */
@Composable
fun MediaNoteDialog(
    item: MediaItem,
    onDismiss: () -> Unit
) {
    val chrome = LocalThemeChrome.current
    val accent = LocalAppAccent.current
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // The dialog may use at most 82% of the screen height, so an 800dp-tall screen gives a 656dp
    // cap, and longer content scrolls inside the column.
    val maxDialogHeight = configuration.screenHeightDp.dp * 0.82f
    val scope = rememberCoroutineScope()
    val itemUri = item.uri.toString()

    // Keying each remember on itemUri throws away the draft, flags and error of a previous item
    // instead of showing them against a new one.
    var draft by remember(itemUri) { mutableStateOf("") }
    var isLoaded by remember(itemUri) { mutableStateOf(false) }
    var isSaving by remember(itemUri) { mutableStateOf(false) }
    var loadError by remember(itemUri) { mutableStateOf<String?>(null) }
    var isFocused by remember(itemUri) { mutableStateOf(false) }

    // A change of itemUri cancels this load and starts a new one, so a slow read for an old item
    // cannot overwrite the new item's draft.
    LaunchedEffect(itemUri) {
        try {
            draft = MediaNoteStore.get(context, itemUri)
            // This is only reached on success, so after a failed read isLoaded stays false and
            // editing and saving remain blocked.
            isLoaded = true
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that leaving composition or switching items ends the
            // coroutine normally rather than being reported as a read failure.
            throw error
        } catch (error: Exception) {
            loadError = "读取备注失败，请关闭后重试"
        }
    }

    // Outside taps and back presses do nothing while saving, so the save coroutine's scope stays
    // in composition until the write finishes.
    Dialog(onDismissRequest = { if (!isSaving) onDismiss() }) {
        AppDialogSurface("文件备注", leadingIcon = Icons.Outlined.EditNote, onDismiss = { if (!isSaving) onDismiss() }, maxHeight = maxDialogHeight, content = {
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(chrome.onBackground.copy(alpha = 0.035f), RoundedCornerShape(12.dp))
                        .padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The thumbnail is requested at a small pixel target to match its 36dp slot.
                    MediaThumbnail(
                        uri = item.uri,
                        modifier = Modifier
                            .size(36.dp)
                            .clip(RoundedCornerShape(9.dp)),
                        targetPx = 96
                    )
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Text(
                            item.name,
                            color = chrome.onBackground,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // The subtitle only tells video from everything else, so any non-VIDEO
                        // type is labelled as a photo.
                        Text(
                            if (item.type == MediaType.VIDEO) "视频 · 本地备注" else "照片 · 本地备注",
                            color = chrome.muted,
                            fontSize = 10.sp
                        )
                    }
                }

                Spacer(Modifier.height(12.dp))

                // The border uses the accent colour while the text field has focus; isFocused is
                // updated by the field's onFocusChanged modifier. The background is slightly
                // stronger in dark themes.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(chrome.onBackground.copy(alpha = if (chrome.isLight) 0.025f else 0.040f))
                        .border(
                            1.dp,
                            if (isFocused) accent.copy(alpha = 0.50f) else chrome.onBackground.copy(alpha = 0.08f),
                            RoundedCornerShape(16.dp)
                        )
                        .padding(14.dp)
                ) {
                    BasicTextField(
                        value = draft,
                        onValueChange = {
                            if (it.length <= 1000) {
                                draft = it
                                // Any edit clears a shown load or save error, since the user is
                                // now working on new input.
                                loadError = null
                            }
                        },
                        enabled = isLoaded && !isSaving,
                        textStyle = TextStyle(
                            color = chrome.onBackground,
                            fontSize = 14.sp,
                            lineHeight = 23.sp
                        ),
                        maxLines = 6,
                        minLines = 4,
                        cursorBrush = SolidColor(accent),
                        modifier = Modifier
                            .fillMaxWidth()
                            .onFocusChanged { isFocused = it.isFocused },
                        decorationBox = { textField: @Composable () -> Unit ->
                            Box(Modifier.fillMaxWidth()) {
                                // The placeholder appears only for an empty draft, and its wording
                                // depends on whether the load has completed.
                                if (draft.isEmpty()) {
                                    Text(
                                        if (isLoaded) "记录时间、地点，或值得记住的小事…" else "正在读取备注…",
                                        color = chrome.muted.copy(alpha = 0.65f),
                                        fontSize = 14.sp,
                                        lineHeight = 23.sp
                                    )
                                }
                                // The real field is drawn after the placeholder so it sits on top
                                // of it within the same Box.
                                textField()
                            }
                        }
                    )

                    Spacer(Modifier.height(12.dp))

                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            Icons.Rounded.Search,
                            null,
                            Modifier.size(12.dp),
                            chrome.muted.copy(alpha = 0.75f)
                        )
                        Spacer(Modifier.width(4.dp))
                        Text(
                            "可通过备注关键词搜索",
                            color = chrome.muted,
                            fontSize = 10.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f)
                        )
                        Spacer(Modifier.width(6.dp))
                        // The counter switches to the accent colour exactly at the limit. Tabular
                        // figures keep each digit the same width so the counter does not shift as
                        // it changes.
                        Text(
                            "${draft.length} / 1000",
                            color = if (draft.length == 1000) accent else chrome.muted.copy(alpha = 0.80f),
                            fontSize = 10.sp,
                            style = TextStyle(fontFeatureSettings = "tnum")
                        )
                    }

                    // Saving an empty draft is how a note is removed; no separate delete action
                    // exists here.
                    Text(
                        "清空内容并保存，可移除备注",
                        Modifier.padding(start = 2.dp, top = 10.dp),
                        color = chrome.muted,
                        fontSize = 10.sp
                    )

                    // One slot holds both load and save failures, because both write to loadError.
                    loadError?.let {
                        Text(
                            it,
                            Modifier.padding(top = 8.dp),
                            color = chrome.danger,
                            fontSize = 12.sp
                        )
                    }
                }
            }
        }, actions = {
            AppDialogActions("保存", {
                // Repeated taps before isSaving takes effect would otherwise start several
                // concurrent writes.
                if (!isSaving) {
                    isSaving = true
                    loadError = null
                    scope.launch {
                        try {
                            // The draft read here is the one on screen, since the field is
                            // disabled for the whole save.
                            MediaNoteStore.save(context, itemUri, draft)
                            // A blank draft after a successful save means the note was cleared, so
                            // the toast picks its message from that.
                            Toast.makeText(context, if (draft.isBlank()) "备注已清除" else "备注添加成功", Toast.LENGTH_SHORT).show()
                            // The dialog closes only on success. On failure it stays open with the
                            // error shown and the draft kept for a retry.
                            onDismiss()
                        } catch (error: CancellationException) {
                            throw error
                        } catch (error: Exception) {
                            loadError = "保存失败，请重试"
                        } finally {
                            // isSaving is reset on every exit path, including cancellation, so the
                            // buttons and field cannot stay locked after a failure.
                            isSaving = false
                        }
                    }
                }
            }, "取消", { if (!isSaving) onDismiss() }, confirmEnabled = isLoaded && draft.length <= 1000, confirmLoading = isSaving)
        })
    }
}
