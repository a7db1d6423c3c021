/*
 * Describes one membership plan by code, name, price in cents, duration type and an optional day
 * count.
 */
package com.jalnetra.photo.data.remote

data class RemoteMembershipPlan(
    val code: String,
    val name: String,
    val priceCent: Long,
    val durationType: String,
    val durationDays: Int?,
    val description: String?
)
