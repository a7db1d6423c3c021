/*
 * Pairs a task with its media items; when no scope is passed, it defaults to Fixed, labelled with
 * the task title and holding the items' URI strings in list order with duplicates dropped.
 */
package com.jalnetra.photo.domain

data class OrganizeSession(
    val task: OrganizeTask,
    val items: List<MediaItem>,
    val scope: OrganizeScope = OrganizeScope.Fixed(task.title, items.mapTo(linkedSetOf()) { it.uri.toString() }),
)
