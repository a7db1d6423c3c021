package com.jalnetra.photo.ui.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.Toast

/**
 * Launches a gallery app by trying intents in order. On devices whose manufacturer or brand
 * matches, a launcher intent bound to a fixed package comes first; a gallery-category selector
 * always follows. The first intent that starts wins. If every intent fails, a long toast asks the
 * user to open the gallery manually, find recently deleted items, and delete or empty them.
 */
fun openSystemGallery(context: Context) {
    val manufacturer = Build.MANUFACTURER
    val brand = Build.BRAND
    val useVendorGallery = manufacturer.equals("", ignoreCase = true) ||
        brand.equals("Redmi", ignoreCase = true)

    val intents = buildList {
        if (useVendorGallery) {
            add(
                Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(""),
            )
        }
        add(Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_GALLERY))
    }

    for (intent in intents) {
        try {
            // NEW_TASK allows starting from a non-activity context. Each caught failure moves on
            // to the next intent.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        } catch (_: ActivityNotFoundException) {
        } catch (_: SecurityException) {
        }
    }

    Toast.makeText(
        context,
        "请手动打开系统相册，在“相册”或“相簿”中找到“最近删除”，再删除或清空。",
        Toast.LENGTH_LONG,
    ).show()
}
