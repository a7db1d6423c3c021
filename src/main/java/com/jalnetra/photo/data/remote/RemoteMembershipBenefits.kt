/*
 * Groups benefit entries in a list alongside a single integer device limit.
 */
package com.jalnetra.photo.data.remote

data class RemoteMembershipBenefits(
    val maxDevices: Int,
    val items: List<RemoteMembershipBenefit>,
)
