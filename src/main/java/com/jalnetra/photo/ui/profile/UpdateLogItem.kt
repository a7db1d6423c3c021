/*
 * Renders the manual update card from the shared update state and starts an update check when the
 * card asks for one.
 */
package com.jalnetra.photo.ui.profile

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.jalnetra.photo.data.update.AppUpdateManager
import com.jalnetra.photo.data.update.AppUpdateState
import com.jalnetra.photo.ui.update.ManualUpdateCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.UpdateLogItem(
    scope: CoroutineScope,
    context: Context,
    updateState: State<AppUpdateState>
) {
    // Reading the state here ties this item's recomposition to changes in the update state.
    val manualUpdateState = updateState.value
    ManualUpdateCard(
        state = manualUpdateState,
        onCheckUpdate = {
            scope.launch {
                // The check runs in the caller's scope and its return value is not used, so the
                // card sees results only through updateState.
                AppUpdateManager.checkForUpdate(
                    context = context,
                    manual = true,
                    downloadIfUpdateAvailable = false
                )
            }
        }
    )
}
