/*
 * Shows the media of one device folder in a full-screen overlay: the given path is normalized,
 * scanned once through MediaRepository, and the result drives a progress, failure, empty or grid
 * view. Choosing a grid cell is handled by MediaFolderBrowserItemContent through the shared
 * preview-index state, and a non-null index in range layers ImagePreviewMode over the grid. A
 * header button asks openMediaFolder to open the folder externally and reacts to its three
 * outcomes with a toast or with MediaLocationFallbackDialog. Nearly all state is keyed on the
 * normalized path, so a new path resets the list, flags and preview.
 */
package com.jalnetra.photo.ui.organize.components

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.FolderOpen
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.zIndex
import com.jalnetra.photo.data.MediaRepository
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.MediaType
import com.jalnetra.photo.ui.components.AppDialogSurface
import com.jalnetra.photo.ui.theme.LocalAppAccent
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import com.jalnetra.photo.ui.theme.ink
import com.jalnetra.photo.ui.util.MediaFolderOpenResult
import com.jalnetra.photo.ui.util.noRippleClickable
import com.jalnetra.photo.ui.util.openMediaFolder

@Composable
fun MediaFolderBrowser(
    relativePath: String,
    currentUri: String,
    onDismiss: () -> Unit,
) {
    val ctx = LocalContext.current
    // Keyed on the context and built from its application context, so one repository lives as long
    // as the composition's context stays the same.
    val repo = remember(ctx) { MediaRepository(ctx.applicationContext) }
    // Normalizes separators and edges and adds one trailing slash, e.g. " \\DCIM\\Camera/ "
    // becomes "\DCIM\Camera/", then "/DCIM/Camera/", then "DCIM/Camera", and finally
    // "DCIM/Camera/"; a blank input stays blank with no slash added.
    val normalizedPath = remember(relativePath) {
        val clean = relativePath.trim().replace('\\', '/').trim('/')
        if (clean.isBlank()) "" else "$clean/"
    }
    // Takes the last segment: "DCIM/Camera/" gives "Camera", and "DCIM/", which has no inner
    // slash, gives "DCIM".
    val folderName = remember(normalizedPath) {
        normalizedPath.trimEnd('/').substringAfterLast('/').ifBlank { "" }
    }
    var items by remember(normalizedPath) { mutableStateOf<List<MediaItem>>(emptyList()) }
    var loading by remember(normalizedPath) { mutableStateOf(true) }
    var loadFailed by remember(normalizedPath) { mutableStateOf(false) }
    // Kept as a MutableState object, not only a delegate, so the same state can be passed to each
    // grid cell's content and read here.
    val previewIndexState = remember(normalizedPath) { mutableStateOf<Int?>(null) }
    var previewIndex by previewIndexState
    var showFallbackDialog by remember { mutableStateOf(false) }
    val accent = LocalAppAccent.current
    val chrome = LocalThemeChrome.current

    // Relaunches whenever the normalized path changes and cancels the previous scan. The flags are
    // reset first so a new folder never shows the old failure.
    LaunchedEffect(normalizedPath) {
        loading = true
        loadFailed = false
        runCatching { repo.scanFolder(normalizedPath) }
            .onSuccess { items = it }
            .onFailure {
                // Clearing the list on failure keeps the item count and grid from showing results
                // that belong to an earlier folder.
                items = emptyList()
                loadFailed = true
            }
        loading = false
    }

    // Enabled only while no preview is open, so back presses during a preview are not consumed
    // here to close the whole browser.
    BackHandler(previewIndex == null, onDismiss)

    // A z-index of 20 draws this overlay above sibling content in the same parent.
    Box(
        Modifier
            .fillMaxSize()
            .zIndex(20f)
            .background(if (chrome.isLight) chrome.surface else ink),
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding(),
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier
                        .size(40.dp)
                        .clip(RoundedCornerShape(13.dp))
                        .background(chrome.surface)
                        .noRippleClickable(onDismiss),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.AutoMirrored.Rounded.ArrowBack, "", Modifier.size(21.dp), chrome.onBackground)
                }
                Spacer(Modifier.width(13.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        folderName,
                        color = chrome.onBackground,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        normalizedPath,
                        color = chrome.muted,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Row(
                    Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(accent.copy(alpha = 0.12f))
                        .noRippleClickable {
                            // Only the Unsupported outcome opens the fallback dialog; the other
                            // two outcomes just confirm with a short toast.
                            when (openMediaFolder(ctx, normalizedPath)) {
                                MediaFolderOpenResult.ExactFolderOpened -> Toast.makeText(
                                    ctx,
                                    "已在文件管理器中打开",
                                    Toast.LENGTH_SHORT,
                                ).show()
                                MediaFolderOpenResult.OpenRequestSent -> Toast.makeText(
                                    ctx,
                                    "已尝试在系统文件中打开",
                                    Toast.LENGTH_SHORT,
                                ).show()
                                MediaFolderOpenResult.Unsupported -> showFallbackDialog = true
                            }
                        }
                        .padding(horizontal = 11.dp, vertical = 9.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Rounded.FolderOpen, null, Modifier.size(17.dp), accent)
                    Spacer(Modifier.width(5.dp))
                    Text("", color = accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            // The subtitle line shows a loading message while scanning and otherwise the number of
            // scanned items.
            Text(
                text = when {
                    loading -> "正在读取目录…"
                    loadFailed -> ""
                    else -> "${items.size}"
                },
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 2.dp),
                color = chrome.muted,
                fontSize = 12.sp,
            )
            // The order of the branches matters. A failed scan also leaves the list empty, so
            // loadFailed has to be tested before isEmpty to show the permission message instead of
            // the empty-folder message. Loading is tested first so an empty list mid-scan shows
            // the spinner.
            when {
                loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(30.dp), color = accent, strokeWidth = 2.dp)
                }
                loadFailed -> FolderBrowserEmptyState("无法读取这个目录，请检查照片和视频访问权限")
                items.isEmpty() -> FolderBrowserEmptyState("这个目录中没有可显示的照片或视频")
                else -> {
                    val folderList = items
                    // Adaptive columns fit as many cells of at least 104 dp as the width allows,
                    // e.g. about three columns at 360 dp after padding and spacing.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(104.dp),
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Uses the URI string as the item key. Compose lazy grids require keys to
                        // be unique, so two items with the same URI would break the grid.
                        itemsIndexed(folderList, key = { _, item -> item.uri.toString() }) { index, item ->
                            with(MediaFolderBrowserItemContent(folderList, currentUri, previewIndexState, accent, chrome)) { Content(index) }
                        }
                    }
                }
            }
        }

        // Copies the state into a local so the null check and the range check apply to one stable
        // value.
        val index = previewIndex
        // The range check means a stale index, e.g. 5 while the list holds 3 items, renders no
        // preview instead of indexing out of bounds.
        if (index != null && index in items.indices) {
            val mediaList = items
            ImagePreviewMode(
                item = mediaList[index],
                items = mediaList,
                initialIndex = index,
                onIndexChange = { previewIndex = it },
                onBack = { previewIndex = null },
                isVideo = mediaList[index].type == MediaType.VIDEO,
            )
        }
    }

    if (showFallbackDialog) {
        // The trailing lambda binds to onDismiss, so onViewInApp keeps its null default here.
        MediaLocationFallbackDialog(relativePath = normalizedPath) { showFallbackDialog = false }
    }
}

/**
 * Wraps AppDialogSurface in a Dialog with a fixed system-restriction title and the path as body.
 * The buttons come from MediaLocationFallbackDialogActions, which receives the optional
 * onViewInApp callback, the context, the dismiss callback and the path unchanged.
 */
@Composable
fun MediaLocationFallbackDialog(
    relativePath: String,
    onViewInApp: (() -> Unit)? = null,
    onDismiss: () -> Unit,
) {
    val ctx = LocalContext.current
    val chrome = LocalThemeChrome.current
    Dialog(onDismissRequest = onDismiss) {
        AppDialogSurface(
            title = "受系统限制，当前无法跳转该文件夹",
            body = relativePath,
            onDismiss = onDismiss,
            optionsContent = {
                Text("", color = chrome.muted, fontSize = 12.5.sp, lineHeight = 19.sp)
            },
            actionsContent = {
                val path = relativePath
                MediaLocationFallbackDialogActions(
                    onViewInApp = onViewInApp,
                    context = ctx,
                    onDismiss = onDismiss,
                    relativePath = path
                ).Content()
            },
        )
    }
}

/**
 * Fills the remaining space and centers a muted folder icon above the message, and is used for
 * both the failure case and the empty-folder case.
 */
@Composable
@Suppress("FunctionName")
private fun FolderBrowserEmptyState(text: String) {
    val chrome = LocalThemeChrome.current
    Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icons.Rounded.FolderOpen, null, Modifier.size(36.dp), chrome.muted.copy(alpha = .80f))
            Text(text, modifier = Modifier.padding(top = 12.dp), color = chrome.muted, fontSize = 13.sp)
        }
    }
}
