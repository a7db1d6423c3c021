/*
 * Lists the four kinds a search section can have.
 */
package com.jalnetra.photo.ui.album

enum class AlbumSearchSectionKind { TAG, NOTE, TEXT, NAME }
