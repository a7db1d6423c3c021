package com.jalnetra.photo.ui.organize.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Label
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.data.MediaTagStore
import com.jalnetra.photo.ui.theme.LocalAppAccent
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import com.jalnetra.photo.ui.util.noRippleClickable

// Inline tag editor: a text field with an add action,
// followed by a wrapping row of tag chips that can be toggled.
@Composable
private fun InlineTagEditor(
    text: String,
    selected: List<String>,
    suggestions: List<String>,
    enabled: Boolean,
    onTextChange: (String) -> Unit,
    onAdd: (String) -> Unit,
    onRemove: (String) -> Unit
) {
    val accent = LocalAppAccent.current
    val chrome = LocalThemeChrome.current
    // Adding is allowed only when enabled and MediaTagStore.normalize accepts the text, returning
    // non-null. Both the keyboard Done action and the 添加 button check this same flag.
    val canAdd = enabled && MediaTagStore.normalize(text) != null
    // 已选标签置前，建议标签去重后追加到后面
    val chips = remember(selected, suggestions) {
        (selected + suggestions).distinctBy { it.lowercase() }
    }
    val fieldShape = RoundedCornerShape(11.dp)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .padding(bottom = 12.dp)
    ) {
        // ── 标签输入行 ───────────────────────────────────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(42.dp)
                .clip(fieldShape)
                .background(if (chrome.isLight) Color(0xFFFAFBFD) else chrome.surfaceAlt.copy(alpha = 0.35f))
                .border(
                    1.dp,
                    if (chrome.isLight) Color(0xFFF0F1F4) else chrome.surfaceBorder.copy(alpha = 0.28f),
                    fieldShape
                )
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon is decorative, so it has no content description.
            Icon(
                imageVector = Icons.AutoMirrored.Rounded.Label,
                contentDescription = null,
                tint = chrome.muted,
                modifier = Modifier.size(16.dp)
            )
            Spacer(Modifier.width(8.dp))
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                // The placeholder sits in the same Box beneath the field and shows only when the
                // text is empty.
                if (text.isEmpty()) {
                    Text("输入标签名称", color = chrome.muted.copy(alpha = 0.7f), fontSize = 13.sp)
                }
                // Input is cut to 20 characters and dropped entirely while disabled. The Done
                // action is re-created whenever text or canAdd changes, so it always submits the
                // current text rather than a stale one.
                BasicTextField(
                    value = text,
                    onValueChange = remember(enabled, onTextChange) { { value -> if (enabled) onTextChange(value.take(20)) } },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    textStyle = TextStyle(color = chrome.onBackground, fontSize = 13.sp),
                    cursorBrush = SolidColor(accent),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = remember(text, canAdd, onAdd) { KeyboardActions(onDone = { if (canAdd) onAdd(text) }) },
                    enabled = enabled
                )
            }
            // This stays tappable but does nothing unless canAdd is set. It is only greyed out so
            // it reads as inactive.
            Text(
                "添加",
                color = if (canAdd) accent else chrome.muted.copy(alpha = 0.45f),
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .noRippleClickable { if (canAdd) onAdd(text) }
                    .padding(start = 8.dp)
            )
        }

        // ── 标签列表（已选 + 建议）──────────────────────────────
        if (chips.isNotEmpty()) {
            // The gap is emitted only together with the chips, so an empty list leaves no trailing
            // space.
            Spacer(Modifier.height(10.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Because selected tags come first before distinctBy, a suggestion that differs
                // only in letter case is dropped in favour of the selected spelling.
                chips.forEach { chip ->
                    val isSelected = selected.any { it.equals(chip, ignoreCase = true) }
                    // A chip counts as selected by a case-insensitive match, the same rule used
                    // for de-duplication, so tapping it removes that tag. Otherwise the tap adds
                    // it.
                    InlineTagChip(
                        chip = chip,
                        isSelected = isSelected,
                        enabled = enabled,
                        onClick = remember(chip, isSelected, onAdd, onRemove) { { if (isSelected) onRemove(chip) else onAdd(chip) } }
                    )
                }
            }
        }
    }
}
