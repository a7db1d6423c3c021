/*
 * Names three legal pages for the auth UI: TERMS, PRIVACY and CHILD_PRIVACY.
 */
package com.jalnetra.photo.ui.auth

internal enum class LoginLegalPage {
    TERMS,
    PRIVACY,
    CHILD_PRIVACY
}
