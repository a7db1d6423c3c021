/*
 * Builds the organize home-screen widget's RemoteViews from a snapshot of counts plus each
 * widget's stored config, then pushes them through AppWidgetManager. Both update paths go through
 * createRemoteViews. It reads the config, wires the app-open click, shows the focus or list
 * container, and then hands off to bindFocus or bindList. Those fill fixed pools of view IDs and
 * attach PendingIntents whose request codes keep destinations apart.
 */
package com.jalnetra.photo.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.view.View
import android.widget.RemoteViews
import com.jalnetra.photo.R

object OrganizeWidgetRenderer {
    /**
     * The snapshot is read from OrganizeWidgetStore only when the caller passes none.
     */
    fun update(
        context: Context,
        appWidgetId: Int,
        snapshot: OrganizeWidgetSnapshot = OrganizeWidgetStore.read(context)
    ) {
        AppWidgetManager.getInstance(context).updateAppWidget(
            appWidgetId,
            createRemoteViews(context, appWidgetId, snapshot)
        )
    }

    /**
     * Applies one snapshot to every instance registered under OrganizeWidgetReceiver and returns
     * their IDs; with no placed widgets the array is empty and nothing is sent.
     */
    fun updateAll(context: Context, snapshot: OrganizeWidgetSnapshot): IntArray {
        val manager = AppWidgetManager.getInstance(context)
        val ids = manager.getAppWidgetIds(
            ComponentName(context, OrganizeWidgetReceiver::class.java)
        )
        ids.forEach { appWidgetId ->
            manager.updateAppWidget(
                appWidgetId,
                createRemoteViews(context, appWidgetId, snapshot)
            )
        }
        return ids
    }

    fun createRemoteViews(
        context: Context,
        appWidgetId: Int,
        snapshot: OrganizeWidgetSnapshot
    ): RemoteViews {
        val config = OrganizeWidgetStore.readConfig(context, appWidgetId)
        val views = RemoteViews(context.packageName, R.layout.organize_widget)
        // Request code 99 sits below the range openPendingIntent uses (ordinal + 100, so at least
        // 100), so this intent is never shared with a content card's.
        val openAppIntent = openDestinationPendingIntent(context, "home", 99)
        views.setOnClickPendingIntent(R.id.widget_root, openAppIntent)
        views.setOnClickPendingIntent(R.id.widget_open, openAppIntent)
        // Visibility follows config.layout, while the branch below sends every non-FOCUS layout to
        // bindList.
        views.setViewVisibility(
            R.id.widget_focus_container,
            if (config.layout == WidgetLayout.FOCUS) View.VISIBLE else View.GONE
        )
        views.setViewVisibility(
            R.id.widget_list_container,
            if (config.layout == WidgetLayout.LIST) View.VISIBLE else View.GONE
        )
        if (config.layout == WidgetLayout.FOCUS) {
            bindFocus(views, context, config, snapshot)
        } else {
            bindList(views, context, config, snapshot)
        }
        return views
    }

    private fun bindFocus(
        views: RemoteViews,
        context: Context,
        config: OrganizeWidgetConfig,
        snapshot: OrganizeWidgetSnapshot
    ) {
        views.setTextViewText(R.id.widget_primary_value, config.primary.widgetValue(snapshot))
        views.setTextViewText(R.id.widget_primary_label, config.primary.label)
        views.setOnClickPendingIntent(
            R.id.widget_primary_card,
            openPendingIntent(context, config.primary)
        )

        // Secondary cards are the configured contents minus the primary, capped at five; six
        // remaining items would be trimmed to five.
        val secondary = config.contents
            .filterNot { it == config.primary }
            .take(secondaryCards.size)
        // Each row holds two cards, so row i shows when more than 2*i items exist: with three
        // items, rows 1 and 2 show (3 > 0, 3 > 2) and row 3 hides (3 > 4 is false).
        secondaryRows.forEachIndexed { rowIndex, row ->
            views.setViewVisibility(
                row,
                if (secondary.size > rowIndex * 2) View.VISIBLE else View.GONE
            )
        }
        secondaryCards.indices.forEach { index ->
            val content = secondary.getOrNull(index)
            // INVISIBLE keeps an empty card's space in its row, unlike the GONE used for list
            // items.
            views.setViewVisibility(
                secondaryCards[index],
                if (content == null) View.INVISIBLE else View.VISIBLE
            )
            if (content != null) {
                views.setTextViewText(secondaryValues[index], content.widgetValue(snapshot))
                views.setTextViewText(secondaryLabels[index], content.label)
                views.setOnClickPendingIntent(
                    secondaryCards[index],
                    openPendingIntent(context, content)
                )
            }
        }
    }

    private fun bindList(
        views: RemoteViews,
        context: Context,
        config: OrganizeWidgetConfig,
        snapshot: OrganizeWidgetSnapshot
    ) {
        // Shows the first six configured contents in order; contents past six are dropped and
        // unused rows collapse.
        listItems.indices.forEach { index ->
            val content = config.contents.getOrNull(index)
            views.setViewVisibility(
                listItems[index],
                if (content == null) View.GONE else View.VISIBLE
            )
            if (content != null) {
                views.setTextViewText(listLabels[index], content.label)
                views.setTextViewText(listValues[index], content.widgetValue(snapshot))
                views.setOnClickPendingIntent(
                    listItems[index],
                    openPendingIntent(context, content)
                )
            }
        }
    }

    /**
     * Offsetting by ordinal gives each WidgetContent its own request code, so FLAG_UPDATE_CURRENT
     * does not make different cards share one PendingIntent.
     */
    private fun openPendingIntent(
        context: Context,
        content: WidgetContent
    ): PendingIntent = openDestinationPendingIntent(context, content.destination, content.ordinal + 100)

    /**
     * FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same request
     * code, and FLAG_IMMUTABLE stops the host from altering the intent.
     */
    private fun openDestinationPendingIntent(
        context: Context,
        destination: String,
        requestCode: Int
    ): PendingIntent = PendingIntent.getActivity(
        context,
        requestCode,
        openIntent(context, destination),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    /**
     * Index i in the card, value and label arrays names the same card, so they must keep equal
     * length and order; this array's size also caps the secondary list.
     */
    private val secondaryCards = intArrayOf(
        R.id.widget_secondary_card_1,
        R.id.widget_secondary_card_2,
        R.id.widget_secondary_card_3,
        R.id.widget_secondary_card_4,
        R.id.widget_secondary_card_5
    )
    private val secondaryValues = intArrayOf(
        R.id.widget_secondary_value_1,
        R.id.widget_secondary_value_2,
        R.id.widget_secondary_value_3,
        R.id.widget_secondary_value_4,
        R.id.widget_secondary_value_5
    )
    private val secondaryLabels = intArrayOf(
        R.id.widget_secondary_label_1,
        R.id.widget_secondary_label_2,
        R.id.widget_secondary_label_3,
        R.id.widget_secondary_label_4,
        R.id.widget_secondary_label_5
    )
    private val secondaryRows = intArrayOf(
        R.id.widget_secondary_row_1,
        R.id.widget_secondary_row_2,
        R.id.widget_secondary_row_3
    )
    /**
     * List item, value and label arrays are aligned by index the same way, and their size of six
     * limits the list layout.
     */
    private val listItems = intArrayOf(
        R.id.widget_list_item_1,
        R.id.widget_list_item_2,
        R.id.widget_list_item_3,
        R.id.widget_list_item_4,
        R.id.widget_list_item_5,
        R.id.widget_list_item_6
    )
    private val listValues = intArrayOf(
        R.id.widget_list_value_1,
        R.id.widget_list_value_2,
        R.id.widget_list_value_3,
        R.id.widget_list_value_4,
        R.id.widget_list_value_5,
        R.id.widget_list_value_6
    )
    private val listLabels = intArrayOf(
        R.id.widget_list_label_1,
        R.id.widget_list_label_2,
        R.id.widget_list_label_3,
        R.id.widget_list_label_4,
        R.id.widget_list_label_5,
        R.id.widget_list_label_6
    )
}
