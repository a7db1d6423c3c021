/*
 * Runs the in-app update flow as one process-wide state machine published through a StateFlow.
 * checkForUpdate fetches the latest release for the resolved channel and moves the state through
 * Checking to Latest, Idle, Available or Failed. download either hands off to a store app or
 * streams the APK into the cache, publishing Downloading progress and ending in Ready or Failed.
 * install acts only from Ready, and download and ignoreVersion default to the release carried by
 * the current state, so callers run check, download and install in that order. The ignored version
 * code is kept in SharedPreferences across launches.
 */
package com.jalnetra.photo.data.update

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

import androidx.core.content.FileProvider

import com.jalnetra.photo.AppLogger
import com.jalnetra.photo.data.remote.AppChannel
import com.jalnetra.photo.data.remote.PhotoApi
import com.jalnetra.photo.data.remote.apiBaseUrl

import java.io.File

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** 统一管理版本检查、下载、安装和忽略状态。 */
object AppUpdateManager {
    private const val PREFS_NAME = "app_update_preferences"
    private const val KEY_IGNORED_VERSION_CODE = "ignored_version_code"

    /**
     * Holds the single current update state; the release carried by Available, Downloading, Ready
     * or Failed is reused as the default target by download and ignoreVersion.
     */
    private val _state = MutableStateFlow<AppUpdateState>(AppUpdateState.Idle)
    val state: StateFlow<AppUpdateState> = _state.asStateFlow()

    /**
     * Set only after a fetch completes, so automatic checks run at most once per process while
     * manual checks bypass it; it lives in memory and resets on each cold start.
     */
    private var checkedThisProcess: Boolean = false

    suspend fun checkForUpdate(
        context: Context,
        manual: Boolean = false,
        downloadIfUpdateAvailable: Boolean = false,
    ) {
        if (!manual && checkedThisProcess) return
        // When offline, a silent check returns without touching the state, while a manual check
        // reports the failure to the user.
        if (!isOnline(context)) {
            if (manual) {
                _state.value = AppUpdateState.Failed("当前网络不可用，请检查网络后重试")
            }
            return
        }

        _state.value = AppUpdateState.Checking(manual)
        // The early return inside getOrElse skips the also block, so only a fetch that finishes
        // without throwing marks the process as checked.
        val release = runCatching {
            fetchLatestRelease(AppChannel.resolve(context))
        }.getOrElse { throwable ->
            checkedThisProcess = false // 失败后允许再次自动检查。
            AppLogger.log("AppUpdate", "检查更新失败: ${throwable.message}")
            _state.value = AppUpdateState.Failed("检查更新失败：${throwable.message ?: "请稍后重试"}")
            return
        }.also { checkedThisProcess = true }

        // 17 为当前安装版本的版本号。
        if (release == null || release.versionCode <= 17) {
            _state.value = if (manual) AppUpdateState.Latest else AppUpdateState.Idle
            return
        }

        // Forced releases are shown even when ignored; the stored default of -1 means nothing is
        // ignored. Example: ignored 18 and an unforced release 18 gives Idle on a silent check but
        // Available on a manual one.
        if (!manual && !release.forceUpdate && ignoredVersionCode(context) == release.versionCode) {
            _state.value = AppUpdateState.Idle // 静默检查时尊重用户忽略状态。
            return
        }

        _state.value = AppUpdateState.Available(release)
        // The flag is only logged, so an available release always waits for the user to call
        // download.
        if (downloadIfUpdateAvailable) {
            AppLogger.log("AppUpdate", "产品规则禁止自动下载，等待用户确认")
        }
    }

    /**
     * Store releases open the store app and leave the state unchanged on success; direct releases
     * are validated, downloaded to the cache and end in Ready.
     */
    suspend fun download(context: Context, release: AppRelease? = currentRelease()) {
        val target = release ?: return
        if (target.usesStore) {
            if (!StoreUpdateLauncher.open(context, target.channel, target.storeUrl)) {
                val storeName = storeDisplayName(target.channel)
                _state.value = AppUpdateState.Failed(
                    message = "暂时无法打开$storeName。请手动打开$storeName，搜索“轻相册”进行更新。",
                    release = target,
                )
            }
            return
        }

        target.directPackageUrlError()?.let { message ->
            _state.value = AppUpdateState.Failed(message, target)
            return
        }
        if (!isOnline(context)) {
            _state.value = AppUpdateState.Failed("下载失败：当前网络不可用", target)
            return
        }

        // One file per version code, e.g. version 18 lands in updates/light-album-18.apk;
        // getUriForFile in install needs a provider path that covers this directory.
        val targetFile = File(context.cacheDir, "updates/light-album-${target.versionCode}.apk")
        try {
            _state.value = AppUpdateState.Downloading(target, 0)
            // Absolute URLs pass through unchanged; relative ones, already checked to start with
            // '/', lose their leading slashes and are appended to the API base, e.g. /files/a.apk
            // becomes base plus files/a.apk.
            val downloadUrl = if (target.apkUrl.startsWith("http")) {
                target.apkUrl
            } else {
                apiBaseUrl() + target.apkUrl.trimStart('/')
            }
            PhotoApi.download(
                url = downloadUrl,
                target = targetFile,
                expectedSize = target.apkSizeBytes,
            ) { progress ->
                _state.value = AppUpdateState.Downloading(target, progress)
            }
        } catch (throwable: Throwable) {
            // The release is kept in Failed, so calling download with no argument retries the same
            // version.
            AppLogger.log("AppUpdate", "下载更新失败: ${throwable.message}")
            _state.value = AppUpdateState.Failed(throwable.message ?: "下载更新失败，请重试", target)
            return
        }

        _state.value = AppUpdateState.Ready(target, targetFile.absolutePath)
    }

    fun dismissPrompt() {
        _state.value = AppUpdateState.Idle
    }

    fun ignoreVersion(context: Context, release: AppRelease? = currentRelease()) {
        val target = release ?: return
        // Forced releases cannot be ignored; apply writes asynchronously, and the next silent
        // check reads the stored code.
        if (target.forceUpdate) return
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_IGNORED_VERSION_CODE, target.versionCode)
            .apply()
        _state.value = AppUpdateState.Idle
    }

    fun install(context: Context) {
        // Any state other than Ready makes the call a no-op.
        val ready = _state.value as? AppUpdateState.Ready ?: return
        // The cached file's existence is checked again here, and a missing file turns the state
        // into Failed so the UI can offer another download.
        val apkFile = ready.apkPath?.let(::File)?.takeIf { it.isFile } ?: run {
            _state.value = AppUpdateState.Failed("更新包不存在，请重新下载", ready.release)
            return
        }
        val apkUri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            apkFile,
        )
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(apkUri, "application/vnd.android.package-archive")
                    // NEW_TASK allows starting from a non-Activity context; the read grant lets
                    // the system installer open the content URI.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                },
            )
        }.onFailure { throwable ->
            AppLogger.log("AppUpdate", "打开系统安装界面失败: ${throwable.message}")
            _state.value = AppUpdateState.Failed("无法打开系统安装界面，请检查安装权限", ready.release)
        }
    }

    /** 把瞬时提示（已是最新或失败）恢复为 Idle。 */
    fun consumeMessage() {
        // Available, Downloading and Ready are left alone so an active prompt or download is not
        // cleared.
        when (_state.value) {
            is AppUpdateState.Latest, is AppUpdateState.Failed -> _state.value = AppUpdateState.Idle
            else -> Unit
        }
    }

    /**
     * Checking, Latest and Idle carry no release and give null, which makes download and
     * ignoreVersion return early.
     */
    private fun currentRelease(): AppRelease? = when (val current = _state.value) {
        is AppUpdateState.Available -> current.release
        is AppUpdateState.Downloading -> current.release
        is AppUpdateState.Ready -> current.release
        is AppUpdateState.Failed -> current.release
        else -> null
    }

    private fun ignoredVersionCode(context: Context): Int {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getInt(KEY_IGNORED_VERSION_CODE, -1)
    }

    private suspend fun fetchLatestRelease(channel: String): AppRelease? {
        // A response that reports no update becomes null through toAppRelease.
        return PhotoApi.latestVersion(17, channel)
            .toAppRelease(channel)
    }

    private fun isOnline(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(network) ?: return false
        // Both internet capability and validation are required, so a connected but unvalidated
        // network, such as a captive portal, counts as offline.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
}
