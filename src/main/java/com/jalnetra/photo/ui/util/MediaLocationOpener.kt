/*
 * Opens a storage folder or the file manager through activity intents, trying a fixed
 * file-explorer activity first and a generic handler second. openMediaFolder normalizes the
 * relative path and asks the explorer to show that directory. If that fails, it sends a directory
 * URI from the external-storage documents provider. Logs carry only the device fingerprint and
 * path depth. openFileManagerHome follows the same order but targets the explorer's main screen
 * and then a files-category selector.
 */
package com.jalnetra.photo.ui.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.DocumentsContract
import com.jalnetra.photo.AppLogger

fun openMediaFolder(
    context: Context,
    relativePath: String,
): MediaFolderOpenResult {
    // Trims spaces and slashes and turns backslashes into slashes, so " \DCIM\Camera\ " becomes
    // "DCIM/Camera".
    val safePath = relativePath.trim().replace('\\', '/').trim('/')
    // An empty path stops here, before any intent is started.
    if (safePath.isBlank()) return MediaFolderOpenResult.Unsupported
    val fingerprint = "${Build.MANUFACTURER}/${Build.BRAND}/${Build.MODEL} sdk=${Build.VERSION.SDK_INT}"
    val pathDepth = safePath.split(*charArrayOf()).count { it.isNotBlank() }

    // 先尝试直接打开系统文件管理器的指定目录
    Intent(Intent.ACTION_VIEW).apply {
        setClassName(
            "com.android.fileexplorer",
            "com.android.fileexplorer.FileExplorerTabActivity",
        )
        // The explorer receives an absolute path on primary shared storage.
        putExtra("current_directory", "/storage/emulated/0/$safePath")
    }.let { intent ->
        try {
            // This return is non-local from inside let and ends openMediaFolder. The catch
            // branches instead fall through to the documents-URI attempt.
            context.startActivity(intent)
            AppLogger.log("FileManager", "exact=xiaomi device=$fingerprint pathDepth=$pathDepth")
            return MediaFolderOpenResult.ExactFolderOpened
        } catch (error: ActivityNotFoundException) {
            AppLogger.log("FileManager", "xiaomiAdapter=missing device=$fingerprint error=${error.javaClass.simpleName}")
        } catch (error: SecurityException) {
            AppLogger.log("FileManager", "xiaomiAdapter=blocked device=$fingerprint error=${error.javaClass.simpleName}")
        }
    }

    // The document id is the primary volume prefix followed by the relative path.
    val uri = DocumentsContract.buildDocumentUri(
        "com.android.externalstorage.documents",
        "primary:$safePath",
    )
    return Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, DocumentsContract.Document.MIME_TYPE_DIR)
    }.let { intent ->
        try {
            context.startActivity(intent)
            AppLogger.log("FileManager", "generic=requested device=$fingerprint pathDepth=$pathDepth")
            // A successful start here only shows that some handler accepted the directory URI,
            // unlike the explorer branch.
            MediaFolderOpenResult.OpenRequestSent
        } catch (error: ActivityNotFoundException) {
            AppLogger.log("FileManager", "generic=missing device=$fingerprint error=${error.javaClass.simpleName}")
            MediaFolderOpenResult.Unsupported
        } catch (error: SecurityException) {
            AppLogger.log("FileManager", "generic=blocked device=$fingerprint error=${error.javaClass.simpleName}")
            MediaFolderOpenResult.Unsupported
        }
    }
}

fun openFileManagerHome(context: Context): Boolean {
    Intent(Intent.ACTION_MAIN).apply {
        setClassName(
            "com.android.fileexplorer",
            "com.android.fileexplorer.FileExplorerTabActivity",
        )
    }.let { intent ->
        try {
            context.startActivity(intent)
            return true
        } catch (_: ActivityNotFoundException) {
        } catch (_: SecurityException) {
        }
    }

    // The fallback lets the system pick any app that declares the files category; either failure
    // type ends as false.
    val selector = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_FILES)
    return try {
        context.startActivity(selector)
        true
    } catch (_: ActivityNotFoundException) {
        false
    } catch (_: SecurityException) {
        false
    }
}
