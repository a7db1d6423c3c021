/*
 * Models each stage of the app-update flow, from idle through checking and download progress to a
 * ready or failed result, and carries the release where one applies.
 */
package com.jalnetra.photo.data.update

sealed interface AppUpdateState {
    data object Idle : AppUpdateState
    data class Checking(val manual: Boolean) : AppUpdateState
    data object Latest : AppUpdateState
    data class Available(val release: AppRelease) : AppUpdateState
    data class Downloading(val release: AppRelease, val progress: Int) : AppUpdateState
    data class Ready(val release: AppRelease, val apkPath: String? = null) : AppUpdateState
    data class Failed(val message: String, val release: AppRelease? = null) : AppUpdateState
}
