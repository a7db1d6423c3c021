/*
 * Six fixed constants naming profile entries, with no fields or behavior.
 */
package com.jalnetra.photo.ui.profile

enum class MoreItem {
    PERSONALIZATION,
    PRIVACY,
    UPDATE_LOG,
    TERMS,
    MEMBERSHIP,
    CHILD_PRIVACY
}
