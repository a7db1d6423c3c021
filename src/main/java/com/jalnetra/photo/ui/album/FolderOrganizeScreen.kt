/*
 * Shows the album manager: a folder list merged from media paths, created folders and the on-disk
 * tree, displayed as a collapsible tree or, while a search query is set, as a flat list of name
 * matches. From it the user can open a folder, move picked items or a whole folder, rename a
 * folder, or delete an empty one. FolderOrganizeScreen owns all state as remembered MutableStates
 * and hands the holders themselves to helpers such as moveFolderOrItems and deleteFolderAction,
 * which write results back. A finished change calls reload, whose epoch bump reruns the effect
 * that rebuilds the list; moves that need write access park their requests, launch the grant, and
 * retry after it.
 */
package com.jalnetra.photo.ui.album

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.jalnetra.photo.data.AlbumFolderStore
import com.jalnetra.photo.data.MediaMoveRequest
import com.jalnetra.photo.data.local.SettingsStore
import com.jalnetra.photo.data.PublicFolderFiles
import com.jalnetra.photo.data.PublicFolderRenameResult
import com.jalnetra.photo.data.PublicMediaFolderTreeStore
import com.jalnetra.photo.data.folderPathKey
import com.jalnetra.photo.data.isUnderFolder
import com.jalnetra.photo.data.storedFolderPath
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.MediaType
import com.jalnetra.photo.domain.OrganizeStatus
import com.jalnetra.photo.ui.components.AppDialogActions
import com.jalnetra.photo.ui.components.AppDialogSurface
import com.jalnetra.photo.ui.components.AppDialogTone
import com.jalnetra.photo.ui.components.AppMessageDialog
import com.jalnetra.photo.ui.components.HeaderBackButton
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 数量（单位文字已丢失，只显示数字）。 */
internal fun formatFolderCount(count: Int): String = count.toString()

/** 一级目录（只有一段路径）不在这里改名或删除。 */
internal fun isOuterManagedFolder(path: String): Boolean =
    path.trim('/').split('/').count { it.isNotBlank() } <= 1

/** 收起搜索键盘并清除焦点。 */
internal fun dismissSearchKeyboard(focusManager: FocusManager, keyboard: SoftwareKeyboardController?) {
    // The keyboard is hidden before focus is cleared; a null controller only skips the hide.
    keyboard?.hide()
    focusManager.clearFocus()
}

/** 按路径合并出文件夹：items 含子目录里的媒体，directCount 只计本目录。 */
internal fun managedFolders(
    media: List<MediaItem>,
    otherMedia: List<MediaItem>,
    otherLabel: String,
    paths: List<String>,
    files: Map<String, PublicFolderFiles>,
): List<ManagedFolder> = (paths + media.map { it.relativePath })
    .map(::storedFolderPath)
    .filter { it.isNotBlank() }
    .distinctBy(::folderPathKey)
    .map { path ->
        val items = media.filter { it.relativePath.isUnderFolder(path) }
        // Folder paths come from the given list plus every media item's path, normalized by
        // storedFolderPath, with blanks dropped and duplicates by key collapsed to the first.
        // items takes the media that isUnderFolder accepts for this path, so nested media count
        // too, while directCount keeps only those whose own folder key equals this path's key;
        // otherItems applies the same test to the other media type, and diskFiles is null when the
        // disk map has no entry for the key.
        ManagedFolder(
            path = path,
            items = items,
            directCount = items.count { folderPathKey(it.relativePath) == folderPathKey(path) },
            otherItems = otherMedia.filter { it.relativePath.isUnderFolder(path) },
            otherLabel = otherLabel,
            diskFiles = files[folderPathKey(path)],
        )
    }

/** 按路径排成树；父级未展开的子目录不出现。 */
private fun accordionRows(folders: List<ManagedFolder>, expandedKeys: Set<String>): List<AccordionRow> {
    // Rows keep path-key order; ancestors and children are found by scanning the whole list for
    // every folder.
    val sorted = folders.sortedBy { folderPathKey(it.path) }
    return sorted.mapNotNull { folder ->
        val parents = sorted.filter { it !== folder && folder.path.isUnderFolder(it.path) }
        // A folder is hidden if any listed ancestor, not just the nearest, is collapsed: a/b/c/
        // shows only when both a/ and a/b/ are expanded.
        if (parents.any { folderPathKey(it.path) !in expandedKeys }) return@mapNotNull null
        val hasChildren = sorted.any { it !== folder && it.path.isUnderFolder(folder.path) }
        // Depth counts listed ancestors only, so if a/ is listed but a/b/ is not, a/b/c/ sits at
        // depth 1, not 2.
        AccordionRow(folder, parents.size, hasChildren)
    }
}

/** 相簿管理：目录树、按名搜索、浏览、移动、改名、删除空文件夹。 */
@Composable
fun FolderOrganizeScreen(
    photos: List<MediaItem>,
    videos: List<MediaItem>,
    type: MediaType,
    organizeStatuses: Map<String, OrganizeStatus>,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onOrganizeItems: (List<MediaItem>, OrganizeStatus) -> Unit,
    onSaveResult: (List<MediaItem>, OrganizeStatus) -> Unit,
) {
    val context = LocalContext.current
    val chrome = LocalThemeChrome.current
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Keyed on type, so a new type argument starts a fresh holder; helpers get the holder itself
    // and read its current value.
    val folderType = remember(type) { mutableStateOf(type) }
    val query = remember { mutableStateOf("") }
    // Holds folderPathKey values, the same form that accordionRows checks.
    val expandedKeys = remember { mutableStateOf(emptySet<String>()) }
    // Set before a move or rename starts and cleared when it settles; while it is set, row actions
    // are disabled and the target dialogs stay hidden.
    val busy = remember { mutableStateOf(false) }
    val browsing = remember { mutableStateOf<ManagedFolder?>(null) }
    val moving = remember { mutableStateOf<ManagedFolder?>(null) }
    val outerGuide = remember { mutableStateOf<OuterFolderGuide?>(null) }
    val renaming = remember { mutableStateOf<ManagedFolder?>(null) }
    // The folder awaiting delete confirmation; deletingFolder below marks a delete in progress
    // until the list is rebuilt.
    val deleting = remember { mutableStateOf<ManagedFolder?>(null) }
    val deletingFolder = remember { mutableStateOf(false) }
    val deleteNotice = remember { mutableStateOf<String?>(null) }
    // Each bump reruns the rebuild effect, and any value above zero also makes it ask the tree
    // store for a refresh.
    val folderEpoch = remember { mutableIntStateOf(0) }
    val folders = remember { mutableStateOf(emptyList<ManagedFolder>()) }
    // Requests are parked here while the write grant is asked for, then handed back to runMove by
    // the launcher callback.
    val pendingFolderMove = remember { mutableStateOf<MediaMoveRequest?>(null) }
    val pendingItemsMove = remember { mutableStateOf<MediaMoveRequest?>(null) }
    // A non-null value is launched once by the effect below and then cleared.
    val pendingDeleteRequest = remember { mutableStateOf<IntentSenderRequest?>(null) }
    val deleteAfterMove = remember { mutableStateOf(true) }
    val moveToken = remember { mutableIntStateOf(0) }
    // Items picked on the browse page; while this is non-empty and nothing is busy, the target
    // picker is shown.
    val categorizeItems = remember { mutableStateOf(emptyList<MediaItem>()) }
    val settings = remember(context) { SettingsStore(context) }
    // Starts as true so the guide stays hidden until the stored flag has been read.
    val guideSeen = settings.guideSeenFolderOrganize.collectAsState(initial = true)
    // Dismissing outside the guide only clears this local flag.
    val showOperateGuide = remember { mutableStateOf(true) }
    // The other media type supplies each folder's otherItems.
    val media = if (folderType.value == MediaType.VIDEO) videos else photos
    val otherMedia = if (folderType.value == MediaType.VIDEO) photos else videos

    // Media, type or a finished change rebuilds the list from the created and on-disk folders.
    LaunchedEffect(media, otherMedia, folderEpoch.intValue) {
        // Media paths go to syncCreatedFolders before the disk tree is read; both results feed the
        // rebuild.
        val created = syncCreatedFolders(context, media.map { it.relativePath }, folderType)
        // The first run (epoch 0) takes the tree without forcing a refresh; later runs follow a
        // change and force one.
        val tree = PublicMediaFolderTreeStore.get(folderType.value, refresh = folderEpoch.intValue > 0)
        folders.value = buildManagedFolders(media, otherMedia, "", created, tree)
        // Cleared only after the new list is assigned, so the delete-in-progress state lasts until
        // the refreshed list lands.
        deletingFolder.value = false
    }

    // Invalidates before bumping the epoch so the rerun effect reads a fresh tree; onRefresh then
    // asks the caller for new media.
    fun reload() {
        PublicMediaFolderTreeStore.invalidate(folderType.value)
        folderEpoch.intValue++
        onRefresh()
    }

    // The two dialog call sites each give only one of folder and items; the launcher passes back
    // whatever was parked. busy is set before the coroutine starts, so the dialogs that check it
    // close at once, and the folder paths passed on are a snapshot of the current list.
    fun runMove(folder: MediaMoveRequest?, source: ManagedFolder?, items: MediaMoveRequest?, retry: Boolean = false) {
        busy.value = true
        scope.launch {
            moveFolderOrItems(
                folder, source, context, folders.value.map { it.path }, items, ::reload,
                pendingFolderMove, pendingItemsMove, pendingDeleteRequest, folderType, deleteAfterMove,
                moving, busy, moveToken, categorizeItems, retry,
            )
        }
    }

    // After the write grant the parked rest is retried; a refusal ends the move.
    val writeLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {
        // The parked requests are read and then cleared, so each grant result consumes them once.
        val folder = pendingFolderMove.value
        val items = pendingItemsMove.value
        pendingFolderMove.value = null
        pendingItemsMove.value = null
        // On approval the move reruns with retry set and moving.value as the source, which is null
        // for item moves; on refusal only busy is cleared.
        if (it.resultCode == Activity.RESULT_OK) runMove(folder, moving.value, items, retry = true) else busy.value = false
    }
    // Any request stored here is launched once through writeLauncher and then cleared, so
    // recomposition does not launch it again.
    LaunchedEffect(pendingDeleteRequest.value) {
        pendingDeleteRequest.value?.let { writeLauncher.launch(it); pendingDeleteRequest.value = null }
    }

    val searching = query.value.isNotBlank()
    // Searching flattens the result: every match is a depth-0 row with no expand arrow, whatever
    // the expansion state.
    val rows = if (searching) {
        filterFoldersByName(folders.value, query.value) { it.name }.map { AccordionRow(it, 0, false) }
    } else {
        accordionRows(folders.value, expandedKeys.value)
    }

    // The browse page replaces the whole screen. It shows the latest folder with the same path
    // key, so counts follow a finished move; the snapshot is the fallback when that folder has
    // disappeared.
    browsing.value?.let { snapshot ->
        val folder = folders.value.firstOrNull { folderPathKey(it.path) == folderPathKey(snapshot.path) } ?: snapshot
        FolderBrowsePage(
            folder,
            onBack = { browsing.value = null },
            onMove = { categorizeItems.value = it },
            onOrganize = { items, status -> onOrganizeItems(items, status) },
        )
        // Hidden once busy, so it closes as soon as runMove starts.
        if (categorizeItems.value.isNotEmpty() && !busy.value) {
            FolderTargetDialog(folders.value, onDismiss = { categorizeItems.value = emptyList() }) { target ->
                runMove(null, null, MediaMoveRequest(categorizeItems.value, target.path))
            }
        }
        // Returning here keeps the list and every other dialog out of composition while browsing.
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Transparent)
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            HeaderBackButton(onBack)
            Spacer(Modifier.size(14.dp))
            Text("相簿管理", color = chrome.onBackground, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            singleLine = true,
            placeholder = { Text("搜索文件夹") },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp)
        )
        LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 8.dp)) {
            // The row builder gets the state holders that row actions write into and is invoked
            // once per index.
            val rowContent = FolderRowItemContent(
                rows, rows, searching, focusManager, keyboard, expandedKeys, busy,
                browsing, moving, outerGuide, renaming, deleting,
            )
            items(rows.size) { rowContent(this, it) }
        }
    }

    // Shown while a folder is picked for moving and nothing is running. Targets exclude every
    // folder that isUnderFolder places under the moved one, so a folder can't go into its own
    // subtree.
    moving.value?.takeIf { !busy.value }?.let { folder ->
        val targets = folders.value.filter { !it.path.isUnderFolder(folder.path) }
        // The new path is the target path plus the folder's name and a slash: target DCIM/Trips/
        // and folder Beach give DCIM/Trips/Beach/.
        FolderTargetDialog(targets, onDismiss = { moving.value = null }) { target ->
            runMove(MediaMoveRequest(folder.items, target.path + folder.name + "/"), folder, null)
        }
    }

    // Any guide value shows this fixed message; either button clears it.
    outerGuide.value?.let {
        AppMessageDialog(
            title = "一级目录请在系统文件管理中操作",
            confirmLabel = "知道了",
            onConfirm = { outerGuide.value = null },
            onDismissRequest = { outerGuide.value = null },
        )
    }

    // Shown only when the stored flag reads false and the guide has not been dismissed here.
    if (!guideSeen.value && showOperateGuide.value) {
        // Called, not passed on: an instance of the class is not a composable lambda at run time.
        val guideActions = remember(scope, settings) { FolderOrganizeGuideDialog(scope, settings, showOperateGuide) }
        Dialog(onDismissRequest = { showOperateGuide.value = false }) {
            AppDialogSurface(title = "相簿管理", actions = { guideActions() })
        }
    }

    renaming.value?.let { folder ->
        FolderNameDialog(
            title = "重命名",
            initial = folder.name,
            onDismiss = { renaming.value = null },
            onSubmit = { name ->
                renaming.value = null
                busy.value = true
                scope.launch {
                    // The disk rename runs on the IO dispatcher with the trimmed name.
                    val result = withContext(Dispatchers.IO) { renameFolderOnDisk(folder, name.trim(), folderType) }
                    if (result == PublicFolderRenameResult.Renamed) {
                        // The new stored path swaps the last segment: DCIM/Old/ trims to DCIM/Old,
                        // keeps DCIM before the last slash, and with New becomes DCIM/New/.
                        val target = storedFolderPath(folder.path).trimEnd('/').substringBeforeLast('/') + "/${name.trim()}/"
                        AlbumFolderStore.renamePrefix(context, folder.path, target, folderType.value)
                        reload()
                    }
                    // Cleared whatever the result; a result other than Renamed leaves stored paths
                    // and the list untouched.
                    busy.value = false
                }
            }
        )
    }

    // Delete can be confirmed only for a folder whose empty flag is set.
    deleting.value?.let { folder ->
        Dialog(onDismissRequest = { deleting.value = null }) {
            AppDialogSurface(
                title = folder.name,
                tone = AppDialogTone.DANGER,
                actions = {
                    AppDialogActions(
                        confirmLabel = "删除",
                        onConfirm = {
                            deleting.value = null
                            deletingFolder.value = true
                            scope.launch {
                                // The helper gets the holders it reports into; the tree cache is
                                // invalidated after it returns.
                                deleteFolderAction(
                                    context, folder.path, folder.name, folderType,
                                    deletingFolder, deleteNotice, folderEpoch,
                                )
                                PublicMediaFolderTreeStore.invalidate(folderType.value)
                            }
                        },
                        dismissLabel = "取消",
                        onDismissAction = { deleting.value = null },
                        tone = AppDialogTone.DANGER,
                        confirmEnabled = folder.empty,
                    )
                }
            )
        }
    }
}

/** 文件夹名输入框。 */
@Composable
private fun FolderNameDialog(title: String, initial: String, onDismiss: () -> Unit, onSubmit: (String) -> Unit) {
    // Not keyed, so initial is read only when the dialog enters composition.
    val name = remember { mutableStateOf(initial) }
    Dialog(onDismissRequest = onDismiss) {
        AppDialogSurface(
            title = title,
            content = {
                OutlinedTextField(value = name.value, onValueChange = { name.value = it }, singleLine = true)
            },
            actions = {
                AppDialogActions(
                    confirmLabel = "确定",
                    onConfirm = { onSubmit(name.value) },
                    dismissLabel = "取消",
                    onDismissAction = onDismiss,
                    confirmEnabled = name.value.isNotBlank(),
                )
            }
        )
    }
}

/** 选择目标文件夹。 */
@Composable
private fun FolderTargetDialog(targets: List<ManagedFolder>, onDismiss: () -> Unit, onPick: (ManagedFolder) -> Unit) {
    val chrome = LocalThemeChrome.current
    Dialog(onDismissRequest = onDismiss) {
        AppDialogSurface(
            title = "移动到",
            onClose = onDismiss,
            content = {
                LazyColumn(modifier = Modifier.fillMaxWidth()) {
                    // Each target shows its raw path; tapping it passes that folder to onPick.
                    items(targets.size) { i ->
                        Text(
                            targets[i].path,
                            color = chrome.onBackground,
                            modifier = Modifier.fillMaxWidth().clickable { onPick(targets[i]) }.padding(vertical = 10.dp)
                        )
                    }
                }
            }
        )
    }
}

/** 文件夹内的媒体：点选后可移动或整理。 */
@Composable
private fun FolderBrowsePage(
    folder: ManagedFolder,
    onBack: () -> Unit,
    onMove: (List<MediaItem>) -> Unit,
    onOrganize: (List<MediaItem>, OrganizeStatus) -> Unit,
) {
    val chrome = LocalThemeChrome.current
    // Keyed on folder, so a folder that compares unequal to the last one starts with an empty
    // selection.
    val selected = remember(folder) { mutableStateOf(emptySet<MediaItem>()) }
    // Filtering the folder's items keeps their order and drops selections that are no longer in
    // the folder.
    val chosen = folder.items.filter { it in selected.value }
    Column(modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            HeaderBackButton(onBack)
            Spacer(Modifier.size(14.dp))
            Text(folder.name, color = chrome.onBackground, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // Move keeps the selection; keep and delete clear it after handing the items over.
            FolderRowAction("移动", chosen.isNotEmpty()) { onMove(chosen) }
            FolderRowAction("保留", chosen.isNotEmpty()) { onOrganize(chosen, OrganizeStatus.KEEP); selected.value = emptySet() }
            FolderRowAction("删除", chosen.isNotEmpty()) { onOrganize(chosen, OrganizeStatus.DELETE); selected.value = emptySet() }
        }
        LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp)) {
            items(folder.items.size) { i ->
                val item = folder.items[i]
                Text(
                    (if (item in selected.value) "✓ " else "") + item.name,
                    color = chrome.onBackground,
                    modifier = Modifier.fillMaxWidth().clickable {
                        selected.value = if (item in selected.value) selected.value - item else selected.value + item
                    }.padding(vertical = 6.dp)
                )
            }
        }
    }
}

/** 目录树中的一行：缩进、展开开关、名称、数量与操作。 */
@Composable
internal fun FolderManageRow(
    folder: ManagedFolder,
    depth: Int,
    hasChildren: Boolean,
    expanded: Boolean,
    hasNext: Boolean,
    busy: Boolean,
    searching: Boolean,
    onToggleExpand: () -> Unit,
    onClick: () -> Unit,
    onMove: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
) {
    val chrome = LocalThemeChrome.current
    // Indent is 16 dp per depth level, so depth 2 starts 32 dp in.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = !busy, onClick = onClick)
            .padding(start = (depth * 16).dp, top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The arrow is blank and can't be tapped in search or when there are no children. Tapping
        // it only toggles expansion, while the rest of the row opens the folder.
        Text(
            if (!hasChildren || searching) " " else if (expanded) "▾" else "▸",
            color = chrome.muted,
            modifier = Modifier.width(20.dp).clickable(enabled = hasChildren && !searching, onClick = onToggleExpand)
        )
        Column(modifier = Modifier.weight(1f)) {
            Text(folder.name, color = chrome.onBackground, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // In search the full path replaces the info label, since flat rows lose tree context.
            Text(if (searching) folder.path else folder.infoLabel, color = chrome.muted, fontSize = 12.sp, maxLines = 1)
        }
        FolderRowAction("移动", !busy, onMove)
        FolderRowAction("重命名", !busy, onRename)
        FolderRowAction("删除", !busy, onDelete)
    }
}

/**
 * A small text button; when disabled, taps are ignored.
 */
@Composable
private fun FolderRowAction(label: String, enabled: Boolean, onClick: () -> Unit) {
    Text(
        label,
        color = LocalThemeChrome.current.muted,
        fontSize = 12.sp,
        modifier = Modifier.clickable(enabled = enabled, onClick = onClick).padding(6.dp)
    )
}
