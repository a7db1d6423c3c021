/*
 * Provides the body and buttons of a dialog that shows a full recognized text. The text is
 * selectable and scrolls inside a capped height, and the buttons either copy it to the clipboard
 * or just close.
 */
package com.jalnetra.photo.ui.album

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.ui.components.AppDialogActions
import com.jalnetra.photo.ui.theme.LocalThemeChrome

/** 识别全文，可滚动、可选中。 */
@Composable
internal fun FullTextContent(fullText: String) {
    SelectionContainer {
        // Height is capped at 360 dp; longer text scrolls inside that box.
        Text(
            fullText,
            color = LocalThemeChrome.current.onBackground,
            fontSize = 14.sp,
            modifier = Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()),
        )
    }
}

/** 全文弹窗按钮：复制全文后关闭，或直接关闭。 */
@Composable
internal fun FullTextActions(clip: ClipboardManager, fullText: String, onClose: () -> Unit) {
    // Copy writes the whole text, not the selection, then closes.
    AppDialogActions(
        confirmLabel = "复制",
        onConfirm = {
            clip.setText(AnnotatedString(fullText))
            onClose()
        },
        dismissLabel = "关闭",
        onDismissAction = onClose,
    )
}
