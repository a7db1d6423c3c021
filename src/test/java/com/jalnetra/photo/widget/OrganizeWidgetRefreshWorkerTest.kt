package com.jalnetra.photo.widget

import android.Manifest
import android.app.Application
import android.os.Looper
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import com.android.providers.media.MediaProvider
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment

/** The refresh worker, queued as MainActivity.onStop queues it, counts the MediaStore stand-in's files into the snapshot. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, sdk = [35])
class OrganizeWidgetRefreshWorkerTest {
    @get:Rule val storage = TemporaryFolder()
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun workerStoresCountsFromTheScan() {
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.root.toPath())
        ShadowEnvironment.setExternalStorageDirectory(storage.root.toPath())
        Robolectric.setupContentProvider(MediaProvider::class.java, MediaStore.AUTHORITY)
        shadowOf(context).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        listOf("DCIM/Camera/IMG_1.jpg", "DCIM/Camera/IMG_2.jpg", "Pictures/Screenshots/Screenshot_1.jpg").forEach {
            File(storage.root, it).apply { parentFile!!.mkdirs(); ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", this) }
        }
        WorkManagerImpl.setDelegate(WorkManagerImpl(context, Configuration.Builder().build()))
        OrganizeWidgetRefreshWorker.enqueue(context)
        val deadline = System.currentTimeMillis() + 60_000
        while (OrganizeWidgetStore.read(context).randomPhotos == 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertEquals(OrganizeWidgetSnapshot(screenshotTotal = 1, randomPhotos = 3), OrganizeWidgetStore.read(context))
    }
}
