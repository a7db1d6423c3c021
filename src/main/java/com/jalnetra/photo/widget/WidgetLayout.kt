/*
 * Layout choices for a widget, stored by storageId.
 */
package com.jalnetra.photo.widget

enum class WidgetLayout(val storageId: String) {
    FOCUS("focus"),
    LIST("list");

    companion object {
        /**
         * A null or unknown value falls back to FOCUS.
         */
        fun fromStorage(value: String?): WidgetLayout {
            return entries.firstOrNull { it.storageId == value } ?: FOCUS
        }
    }
}
