/*
 * Reports the free bytes available to the app on the filesystem that holds filesDir.
 */
package com.jalnetra.photo.data

import android.os.StatFs

internal suspend fun VideoCompressionWorker.availableStorageBytes(): Long {
    return StatFs(applicationContext.filesDir.path).availableBytes
}
