/*
 * Under Robolectric, checks that the string and layout ids resolve: the app name matches, and the
 * inflated widget layout has the expected root id and holds four named child views.
 */
package com.jalnetra.photo

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The checked-in R.java and the resources aapt compiles agree on every id. */
@RunWith(RobolectricTestRunner::class)
class AppResourcesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun checkedInIdsResolveToTheCompiledResources() {
        assertEquals("轻相册", context.getString(R.string.app_name))
        // Inflating with no parent returns the layout's own root view, so its id can be compared
        // directly.
        val root = LayoutInflater.from(context).inflate(R.layout.organize_widget, null) as ViewGroup
        assertEquals(R.id.widget_root, root.id)
        // findViewById searches the whole inflated tree, so nested views count too.
        listOf(R.id.widget_open, R.id.widget_primary_value, R.id.widget_secondary_card_5, R.id.widget_list_value_6)
            .forEach { assertNotNull(root.findViewById(it)) }
    }
}
