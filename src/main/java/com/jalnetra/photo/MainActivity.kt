/*
 * Hosts the Compose PhotoApp and keeps three pieces of Compose state for it: the current media
 * read access, a counter bumped after each media permission result, and a pending widget
 * destination. onCreate sets up logging, auth and crash handling, logs a startup snapshot and
 * starts background diagnostics and activation work before setting the content. Media access is
 * re-read from the system on create, on every resume and after each permission result. The widget
 * destination comes from the launch intent in onCreate or onNewIntent and stays set until the UI
 * calls back to clear it.
 */
package com.jalnetra.photo

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.StatFs
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.jalnetra.photo.data.auth.AuthSessionStore
import com.jalnetra.photo.data.diagnostics.DiagnosticSnapshot
import com.jalnetra.photo.data.diagnostics.MediaAccessDiagnostics
import com.jalnetra.photo.data.diagnostics.MemoryDiagnostics
import com.jalnetra.photo.data.local.SettingsStore
import com.jalnetra.photo.data.remote.DeviceRegistrationManager
import com.jalnetra.photo.ui.util.advertisedCapacityBytes
import com.jalnetra.photo.ui.util.formatBytes
import com.jalnetra.photo.widget.OrganizeWidgetRefreshWorker
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Id returned by MemoryDiagnostics.ownerCreated in onCreate and handed back to ownerEnded in
     * onDestroy; it stays 0 until onCreate runs.
     */
    private var memoryDiagnosticId = 0L
    /**
     * Backed by Compose state, so each reassignment recomposes PhotoApp with the new access flags.
     */
    private var mediaAccess by mutableStateOf(MediaAccessState())
    // Bumped after every media permission result so the UI can react to it.
    private var mediaPermissionResultToken by mutableIntStateOf(0)
    /**
     * Null means there is no widget destination waiting to be handled.
     */
    private var widgetLaunchTarget by mutableStateOf<String?>(null)

    /**
     * Registered as a property initializer because the Activity Result API requires registration
     * before the activity is started. In the callback, access is re-derived from
     * checkSelfPermission rather than from the result map. The token is bumped last, so the UI
     * sees the token change only after mediaAccess is already updated.
     */
    private val permissionRequest = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        mediaAccess = resolveMediaAccess()
        AppLogger.log("Permission", "media_result=$result resolved=$mediaAccess")
        MediaAccessDiagnostics.observe(applicationContext, "permission_result")
        AppLogger.flush()
        mediaPermissionResultToken++
    }

    private val notificationPermissionRequest = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        AppLogger.log("CompressionUI", "notification_permission_result granted=$granted")
        AppLogger.flush()
    }

    /**
     * A getter, so the permission set is chosen each time a request is launched, based on the
     * running SDK level.
     */
    private val requestedMediaPermissions: Array<String>
        get() = when {
            // On API 34 and above, READ_MEDIA_VISUAL_USER_SELECTED is added so the system can
            // grant access to user-selected media only.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> {
                arrayOf(
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
                )
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
                arrayOf(
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO
                )
            }
            else -> arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLogger.init(applicationContext)
        memoryDiagnosticId = MemoryDiagnostics.ownerCreated(this, "activity")
        AppLogger.updateAppState("starting")
        AuthSessionStore.initialize(applicationContext)
        CrashHandler.install(applicationContext)
        AppLogger.log("App", "启动 · version=1.1.2 versionCode=17")
        mediaAccess = resolveMediaAccess()
        // Capacity is measured on the volume holding the internal files directory; its total size
        // is turned into the advertised figure shown on the home screen.
        val rootStat = StatFs(filesDir.absolutePath)
        val advertisedStorageBytes = advertisedCapacityBytes(rootStat.totalBytes)
        // Integer division truncates, for example 268435456 bytes gives 256.
        val maxMemoryMb = Runtime.getRuntime().maxMemory() / 1024 / 1024
        AppLogger.event(
            module = "SessionSnapshot",
            action = "app_start",
            event = "snapshot",
            context = mapOf(
                "version" to "1.1.2",
                "versionCode" to 17,
                "sdk" to Build.VERSION.SDK_INT,
                "mediaImages" to mediaAccess.canReadImages,
                "mediaVideos" to mediaAccess.canReadVideos,
                "mediaSelected" to mediaAccess.canReadSelectedMedia,
                "storagePath" to filesDir.absolutePath,
                "rawStorageTotalBytes" to rootStat.totalBytes,
                "rawStorageTotalGiB" to "%.1f".format(rootStat.totalBytes / 1024.0 / 1024.0 / 1024.0),
                "availableStorageBytes" to rootStat.availableBytes,
                "availableStorageMb" to rootStat.availableBytes / 1024 / 1024,
                "advertisedStorageBytes" to advertisedStorageBytes,
                "homeDisplayedCapacity" to formatBytes(advertisedStorageBytes),
                "maxMemoryMb" to maxMemoryMb,
                "pendingUploads" to AppLogger.pendingUploads(applicationContext).size
            )
        )
        // Both coroutines run in lifecycleScope and are cancelled if the activity is destroyed
        // before they finish.
        lifecycleScope.launch { DiagnosticSnapshot.record(applicationContext) }
        // Activation is sent once the user has consented: at a start with onboarding done here, or right after consent.
        lifecycleScope.launch {
            // first() reads only the current stored value, and activation is recorded only when
            // that value is at least CURRENT_ONBOARDING_VERSION.
            if (SettingsStore(applicationContext).onboardingVersion.first() >= SettingsStore.CURRENT_ONBOARDING_VERSION) DeviceRegistrationManager.recordActive(applicationContext)
        }
        // The property exists from API 29; setting it to false stops the system from drawing a
        // contrast scrim behind the navigation bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }
        // This is read before setContent, so the first composition already sees the destination.
        widgetLaunchTarget = intent.getStringExtra("widget_destination")
        setContent {
            PhotoApp(
                mediaAccess = mediaAccess,
                mediaPermissionResultToken = mediaPermissionResultToken,
                onRequestMediaPermissions = { permissionRequest.launch(requestedMediaPermissions) },
                onOpenAppSettings = ::openAppSettings,
                onRequestNotificationPermission = ::requestNotificationPermission,
                widgetLaunchTarget = widgetLaunchTarget,
                onConsumeWidgetLaunchTarget = {
                    widgetLaunchTarget = null
                    intent.removeExtra("widget_destination")
                },
                onExitApp = { finishAffinity() }
            )
        }
    }

    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls, including the removeExtra in the consume
        // callback, act on this new intent.
        setIntent(intent)
        widgetLaunchTarget = intent.getStringExtra("widget_destination")
        AppLogger.log("Widget", "launch_target=$widgetLaunchTarget")
    }

    override fun onResume() {
        super.onResume()
        AppLogger.updateAppState("foreground")
        AppLogger.log("Lifecycle", "activity_onResume")
        // Permissions are re-read here because the user may have changed them in system settings,
        // for example after openAppSettings.
        mediaAccess = resolveMediaAccess()
    }

    override fun onPause() {
        // Logs are flushed before super.onPause so they are written while the activity is still
        // going to the background.
        AppLogger.updateAppState("backgrounding")
        AppLogger.log("Lifecycle", "activity_onPause")
        AppLogger.flush()
        super.onPause()
    }

    override fun onStop() {
        // Schedules a widget refresh every time the activity stops.
        OrganizeWidgetRefreshWorker.enqueue(applicationContext)
        super.onStop()
    }

    override fun onDestroy() {
        MemoryDiagnostics.ownerEnded(memoryDiagnosticId, "activity")
        super.onDestroy()
    }

    private fun resolveMediaAccess(): MediaAccessState {
        // Below API 33, READ_EXTERNAL_STORAGE covers both images and videos, and selected-only
        // access does not exist there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            val granted = hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
            return MediaAccessState(
                canReadImages = granted,
                canReadVideos = granted,
                canReadSelectedMedia = false
            )
        }
        return MediaAccessState(
            canReadImages = hasPermission(Manifest.permission.READ_MEDIA_IMAGES),
            canReadVideos = hasPermission(Manifest.permission.READ_MEDIA_VIDEO),
            canReadSelectedMedia = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                hasPermission(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
        )
    }

    private fun hasPermission(permission: String): Boolean =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Opens the system details screen for this app's own package through a package: URI; any
     * changes made there are picked up in onResume.
     */
    private fun openAppSettings() {
        AppLogger.log("Navigation", "open_system_app_settings")
        startActivity(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null)
            )
        )
    }

    private fun requestNotificationPermission() {
        // Does nothing below API 33 or when the permission is already granted; the result is only
        // logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !hasPermission(Manifest.permission.POST_NOTIFICATIONS)
        ) {
            AppLogger.log("Notification", "permission_request sdk=${Build.VERSION.SDK_INT}")
            AppLogger.flush()
            notificationPermissionRequest.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
