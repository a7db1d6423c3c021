/*
 * Suspends while AppUpdateManager downloads the update package for the given context.
 */
package com.jalnetra.photo

import android.content.Context
import com.jalnetra.photo.data.update.AppUpdateManager

/** 下载安装包。 */
internal suspend fun downloadUpdate(context: Context) {
    AppUpdateManager.download(context)
}
