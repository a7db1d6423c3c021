/*
 * Shows a dialog that lists album folder paths, lets the user pick one as the target and can
 * create a new folder inline. The folder list lives in remembered state and is sorted once for
 * each folderNames value. A folder created here is put at the front of that state and chosen at
 * once. Confirm stays disabled until a path is chosen, then reports that path with an empty list;
 * closing or cancelling only calls onDismiss.
 */
package com.jalnetra.photo.ui.organize.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.ui.components.AppDialogActions
import com.jalnetra.photo.ui.components.AppDialogSurface
import com.jalnetra.photo.ui.theme.LocalAppAccent
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import com.jalnetra.photo.ui.util.noRippleClickable

/**
 * Picks the album folder for [sourceItems]: the last target first, then the newest created, then
 * the rest; a name typed below is created through [createFolder] under the last target's parent.
 */
@Composable
fun FolderPickerOverlay(
    folderNames: List<String>,
    items: List<MediaItem>,
    folderCreatedAtByName: Map<String, Long>,
    lastTargetFolderName: String,
    selectedCount: Int,
    keepSourceOnTarget: Boolean = false,
    sourceItems: List<MediaItem> = emptyList(),
    isRecycleBinEnabled: Boolean = true,
    allowDestructiveActions: Boolean = false,
    canCreateFolder: Boolean = false,
    createFolder: (String, String) -> String? = { _, _ -> null },
    onConfirm: (String?, List<String>) -> Unit,
    onDismiss: () -> Unit,
) {
    val chrome = LocalThemeChrome.current
    val accent = LocalAppAccent.current
    // Keyed on folderNames, so a new list from the caller re-sorts and drops any folder created
    // here; otherwise later creations stay in this local state.
    var folders by remember(folderNames) {
        // A case-insensitive match with lastTargetFolderName sorts first, because true ranks above
        // false under descending order. Then comes newest creation time, with unknown times
        // treated as 0 so they sort last. Example: last "DCIM/A" and times {B: 200, C: 100} give
        // A, B, C, then unknown names. sortedWith is stable, so ties keep their folderNames order.
        mutableStateOf(folderNames.sortedWith(compareByDescending<String> { it.equals(lastTargetFolderName, true) }.thenByDescending { folderCreatedAtByName[it] ?: 0L }))
    }
    // A blank last target starts as null, which keeps confirm disabled until a row is tapped. Not
    // keyed, so it survives changes to folderNames.
    var chosen by remember { mutableStateOf(lastTargetFolderName.takeIf { it.isNotBlank() }) }
    var newName by remember { mutableStateOf("") }
    Dialog(onDismissRequest = onDismiss) {
        AppDialogSurface(
            title = "加入相册",
            message = "已选 $selectedCount 项",
            onClose = onDismiss,
            content = {
                LazyColumn(Modifier.fillMaxWidth().heightIn(max = 320.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Rows are keyed by the full path, so each path must appear only once in the
                    // list. The label is the last segment after trailing slashes are trimmed:
                    // "DCIM/Trip/" shows "Trip", and "/" trims to an empty string, so the full
                    // path "/" is shown instead.
                    items(folders, key = { it }) { path ->
                        Text(
                            path.trimEnd('/').substringAfterLast('/').ifEmpty { path },
                            color = if (path == chosen) accent else chrome.onBackground,
                            fontSize = 14.sp,
                            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                                .background(if (path == chosen) accent.copy(alpha = 0.14f) else chrome.surface)
                                .noRippleClickable { chosen = path }
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                        )
                    }
                }
                if (canCreateFolder) {
                    // Shown only when canCreateFolder is set; the typed text is held in newName
                    // until creation succeeds.
                    OutlinedTextField(
                        value = newName,
                        onValueChange = { newName = it },
                        singleLine = true,
                        label = { Text("新建相册") },
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    )
                    // Tapping create passes the trimmed name to createFolder. A null result
                    // changes nothing and keeps the typed text. A returned path goes to the front
                    // of the list, becomes the choice and clears the field.
                    Text("创建", color = accent, fontSize = 14.sp, modifier = Modifier.padding(top = 6.dp).noRippleClickable {
                        // The parent is the last target minus its final segment. "Movies/Trip/"
                        // gives "Movies", and a bare "Trip" has no slash, so it yields "" and
                        // falls back to "Movies".
                        val parent = lastTargetFolderName.trimEnd('/').substringBeforeLast('/', "").ifBlank { "Movies" }
                        createFolder(parent, newName.trim())?.let { path -> folders = listOf(path) + folders; chosen = path; newName = "" }
                    })
                }
            },
            actions = { AppDialogActions(confirmLabel = "确定", onConfirm = { onConfirm(chosen, emptyList()) }, confirmEnabled = chosen != null, dismissLabel = "取消", onDismissAction = onDismiss) },
        )
    }
}
