package com.jalnetra.photo.ui.album

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.jalnetra.photo.domain.MediaType
import kotlinx.coroutines.CoroutineScope

/** 提交输入的名称。 */
private class FolderOrganizeSubmitLambda(
    private val name: String,
    private val folder: ManagedFolder,
    private val folders: List<ManagedFolder>,
    private val context: Context,
    private val dialogState: MutableState<OrganizeDialog?>,
    private val typeState: MutableState<MediaType>,
    private val selectedState: MutableState<ManagedFolder?>,
    private val pendingState: MutableState<FileMoveRequest?>,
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
     * Implements the string callback: the name fixed at construction goes to submitFolderName
     * together with the text the user typed.
     */
    override fun invoke(input: String) {
        // Arguments are positional and must follow submitFolderName's order. folders, mediaFolders
        // and otherFolders share a type, as do selectedState and browsingState, so a swap still
        // compiles.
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
