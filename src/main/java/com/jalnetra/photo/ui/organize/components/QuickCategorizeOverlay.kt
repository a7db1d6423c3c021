package com.jalnetra.photo.ui.organize.components

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.jalnetra.photo.data.AlbumFolderStore
import com.jalnetra.photo.data.isAllowedMediaMovePath
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.MediaType
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import com.jalnetra.photo.ui.util.noRippleClickable

private val FrequentPinGold = Color(0xFFF5C451)

@Composable
fun QuickCategorizeOverlay(
    count: Int,
    isVideo: Boolean,
    clearAfter: Boolean,
    lastTarget: String,
    selectedTags: List<String>,
    tagDraft: String,
    availableTags: List<String>,
    showAllFolders: Boolean,
    compactTree: Boolean,
    catalogPaths: List<String>,
    treeRows: List<PickerTreeRow>,
    expandedKeys: Set<String>,
    mediaItems: List<MediaItem>,
    onExpandChange: (Set<String>) -> Unit,
    onTagDraftChange: (String) -> Unit,
    onAddTag: (String) -> Unit,
    onRemoveTag: (String) -> Unit,
    onConfirm: (targetFolder: String?, tags: List<String>) -> Unit,
    onDismiss: () -> Unit,
) {
    val chrome = LocalThemeChrome.current
    val context = LocalContext.current
    val type = if (isVideo) MediaType.VIDEO else MediaType.PHOTO
    val noun = if (isVideo) "个视频" else "张照片"
    // When true, the browse page replaces the home page inside the same panel. The overlay itself
    // stays shown either way.
    var visible by remember { mutableStateOf(false) }
    var frequentEditing by remember { mutableStateOf(false) }
    var searchQuery by remember { mutableStateOf("") }
    // Tags start expanded only when some are already selected.
    var tagsExpanded by remember { mutableStateOf(selectedTags.isNotEmpty()) }
    // Stored frequent folders are filtered to allowed move targets; the store is rewritten if any were dropped.
    val frequentFoldersState = remember {
        // remember has no keys, so the store is read and pruned once per entry into composition.
        // Later edits reach the list only through toggleFrequent and moveFrequent, which are
        // handed this state holder.
        mutableStateOf(
            AlbumFolderStore.getFrequentFolders(context, type).let { stored ->
                stored.filter {
                    isAllowedMediaMovePath(it, type)
                }.also { known ->
                    if (known.size != stored.size) {
                        AlbumFolderStore.setFrequentFolders(context, known, type)
                    }
                }
            },
        )
    }
    val frequentFolders by frequentFoldersState
    // Recounted only when the media list instance changes.
    val nestedCounts = remember(mediaItems) { nestedFolderCounts(mediaItems) }
    val panelColor = if (chrome.isLight) chrome.surface else Color(0xF2242938)
    // The dark theme uses a heavier scrim than the light theme.
    val overlayAlpha = if (chrome.isLight) 0.38f else 0.52f
    val screenHeight = LocalConfiguration.current.screenHeightDp.dp
    val pagerHeightCap = screenHeight * 0.8f

    // Re-filtered only when the catalog or the query changes.
    val filteredFolders = remember(catalogPaths, searchQuery) {
        searchFolderPaths(catalogPaths, searchQuery)
    }

    // Only ever expands the tag section. Clearing the tags leaves it as the user last set it.
    LaunchedEffect(selectedTags) {
        if (selectedTags.isNotEmpty()) tagsExpanded = true
    }

    // Active only on the browse page. The first back closes the frequent-folder editor, and the
    // next returns to the home page. On the home page, back is not handled here.
    BackHandler(enabled = visible) {
        when {
            frequentEditing -> frequentEditing = false
            else -> visible = false
        }
    }

    val sheetShape = RoundedCornerShape(28.dp)
    // Tapping the scrim outside the panel dismisses the whole overlay.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = overlayAlpha))
            .navigationBarsPadding()
            .imePadding()
            .noRippleClickable(onClick = onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier
                .fillMaxWidth(0.9f)
                .then(
                    if (visible) {
                        Modifier.fillMaxHeight(0.8f)
                    } else {
                        Modifier.heightIn(max = pagerHeightCap * 1f)
                    },
                )
                .shadow(14.dp, sheetShape, ambientColor = Color.Black.copy(0.08f), spotColor = Color.Black.copy(0.1f))
                .clip(sheetShape)
                .background(panelColor)
                .noRippleClickable { },
        ) {
            if (visible) {
                QuickBrowsePage(
                    searchQuery = searchQuery,
                    onSearchQueryChange = { searchQuery = it },
                    frequentFolders = frequentFolders,
                    showFrequent = frequentEditing,
                    onToggleFrequentMenu = { frequentEditing = !frequentEditing },
                    compactTree = compactTree,
                    treeRows = treeRows,
                    searchResults = filteredFolders,
                    expandedKeys = expandedKeys,
                    nestedCounts = nestedCounts,
                    isVideo = isVideo,
                    clearAfter = clearAfter,
                    onExpandChange = onExpandChange,
                    onToggleFrequent = { path ->
                        toggleFrequent(type, context, frequentFoldersState, path)
                    },
                    onMoveFrequent = { path, dir ->
                        moveFrequent(context, type, frequentFoldersState, path, dir)
                    },
                    onConfirm = { target ->
                        confirmTo(clearAfter, type, context, isVideo, onConfirm, selectedTags, target)
                    },
                    onDismissFrequent = {
                        frequentEditing = false
                        visible = false
                    },
                )
            } else {
                QuickHomePage(
                    count = count,
                    noun = noun,
                    frequent = frequentFolders,
                    lastTarget = lastTarget,
                    nestedCounts = nestedCounts,
                    isVideo = isVideo,
                    showAllFolders = showAllFolders,
                    tagsExpanded = tagsExpanded,
                    selectedTags = selectedTags,
                    tagDraft = tagDraft,
                    availableTags = availableTags,
                    clearAfter = clearAfter,
                    onToggleTagsExpanded = { tagsExpanded = !tagsExpanded },
                    onTagDraftChange = onTagDraftChange,
                    onAddTag = onAddTag,
                    onRemoveTag = onRemoveTag,
                    onToggleTag = { tag ->
                        confirmTo(clearAfter, type, context, isVideo, onConfirm, selectedTags, tag)
                    },
                    onConfirmLast = {
                        confirmTo(clearAfter, type, context, isVideo, onConfirm, selectedTags, lastTarget)
                    },
                    onOpenFrequent = { visible = true },
                    onConfirmNew = {
                        confirmTo(clearAfter, type, context, isVideo, onConfirm, selectedTags, null)
                    },
                    onDismiss = onDismiss,
                )
            }
        }
    }
}
