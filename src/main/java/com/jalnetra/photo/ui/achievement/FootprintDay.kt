/*
 * Pairs a day's title with the footprint events listed under it.
 */
package com.jalnetra.photo.ui.achievement

internal data class FootprintDay(val title: String, val events: List<FootprintEvent>)
