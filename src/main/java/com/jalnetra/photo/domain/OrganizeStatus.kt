/*
 * A fixed set of three organize statuses, with ordinals in declared order: KEEP, DELETE, ALBUM.
 */
package com.jalnetra.photo.domain

enum class OrganizeStatus { KEEP, DELETE, ALBUM }
