/*
 * Handles a folder rename submission. FolderOrganizeSubmitLambda captures the screen's states and
 * passes them, with the typed text, to submitFolderName. That function clears the dialog and drops
 * blank or unchanged names. Otherwise it renames on disk on the IO dispatcher. Only a Renamed
 * result rewrites stored path prefixes and bumps the counter, while onDone runs after every
 * attempted rename.
 */
package com.jalnetra.photo.ui.album

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.jalnetra.photo.data.AlbumFolderStore
import com.jalnetra.photo.data.MediaMoveRequest
import com.jalnetra.photo.data.PublicFolderRenameResult
import com.jalnetra.photo.data.storedFolderPath
import com.jalnetra.photo.domain.MediaType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 提交输入的名称。 */
private class FolderOrganizeSubmitLambda(
    private val name: String,
    private val folder: ManagedFolder,
    private val folders: List<ManagedFolder>,
    private val context: Context,
    private val dialogState: MutableState<ManagedFolder?>,
    private val typeState: MutableState<MediaType>,
    private val selectedState: MutableState<ManagedFolder?>,
    private val pendingState: MutableState<MediaMoveRequest?>,
    private val scope: CoroutineScope,
    private val mediaFolders: List<ManagedFolder>,
    private val otherFolders: List<ManagedFolder>,
    private val onDone: () -> Unit,
    private val launcher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    private val expandedState: MutableState<Set<String>>,
    private val countState: MutableIntState,
    private val browsingState: MutableState<ManagedFolder?>,
) : (String) -> Unit {
    /**
     * Arguments are positional in submitFolderName's order; dialogState, selectedState and
     * browsingState share one type, so a swap would still compile.
     */
    override fun invoke(input: String) {
        submitFolderName(
            name,
            folder,
            folders,
            context,
            dialogState,
            typeState,
            selectedState,
            pendingState,
            scope,
            mediaFolders,
            otherFolders,
            onDone,
            launcher,
            expandedState,
            countState,
            browsingState,
            input,
        )
    }
}

/**
 * 提交改名：关闭输入框，在磁盘上改名；改名成功后改写星标等记录的路径前缀，并让目录重新读取。
 * 空名或与原名相同时只关闭输入框。
 */
internal fun submitFolderName(
    name: String,
    folder: ManagedFolder,
    folders: List<ManagedFolder>,
    context: Context,
    dialogState: MutableState<ManagedFolder?>,
    typeState: MutableState<MediaType>,
    selectedState: MutableState<ManagedFolder?>,
    pendingState: MutableState<MediaMoveRequest?>,
    scope: CoroutineScope,
    mediaFolders: List<ManagedFolder>,
    otherFolders: List<ManagedFolder>,
    onDone: () -> Unit,
    launcher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    expandedState: MutableState<Set<String>>,
    countState: MutableIntState,
    browsingState: MutableState<ManagedFolder?>,
    input: String,
) {
    dialogState.value = null
    // Trimming means an input of "  Trip " with name "Trip" counts as unchanged and returns before
    // any rename.
    val target = input.trim()
    if (target.isEmpty() || target == name) return
    // Returns at once; the disk rename runs on Dispatchers.IO and the steps after it resume on the
    // scope's dispatcher.
    scope.launch {
        val result = withContext(Dispatchers.IO) { renameFolderOnDisk(folder, target, typeState) }
        // Any other result leaves stored paths and the counter untouched but still reaches onDone.
        if (result == PublicFolderRenameResult.Renamed) {
            // Replaces the last segment of the stored path: if storedFolderPath gives
            // "Pictures/Trip/" and target is "Holiday", trimEnd gives "Pictures/Trip",
            // substringBeforeLast gives "Pictures", and the result is "Pictures/Holiday/".
            val path = storedFolderPath(folder.path).trimEnd('/').substringBeforeLast('/') + "/$target/"
            // The old prefix is folder.path as given, the new one comes from its stored form, and
            // the type is read from typeState when the rename finishes.
            AlbumFolderStore.renamePrefix(context, folder.path, path, typeState.value)
            countState.intValue++
        }
        // Outside the success check, so it runs for failed renames too.
        onDone()
    }
}
