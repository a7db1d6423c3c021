/*
 * Three cases of outer-folder guidance: create, rename and delete.
 */
package com.jalnetra.photo.ui.album

internal enum class OuterFolderGuide { CREATE, RENAME, DELETE }
