/*
 * Maps backend code strings to fixed display labels, with one function per code family. Each
 * function matches codes case-insensitively. Unlisted non-blank codes are shown as received, and
 * null or blank input yields the fixed fallback string.
 */
package com.jalnetra.photo.ui.util

import java.util.Locale

object DisplayLabels {
    /**
     * Locale.ROOT keeps case conversion independent of the device locale, so a Turkish locale
     * cannot change how "i" converts and make a code miss every branch.
     */
    fun memberLevel(code: String?): String = when (code?.uppercase(Locale.ROOT)) {
        "FREE" -> ""
        "VIP" -> ""
        "SVIP" -> ""
        "VVIP" -> ""
        else -> code?.takeIf { it.isNotBlank() } ?: ""
    }

    /**
     * When days is given, every branch except PERMANENT returns just that number as text, so
     * durationType("month", 30) gives "30". The fixed label is used only when days is null.
     */
    fun durationType(code: String?, days: Int? = null): String = when (code?.uppercase(Locale.ROOT)) {
        "DAY" -> days?.let { "$it" } ?: ""
        "MONTH", "MONTHLY" -> days?.let { "$it" } ?: ""
        "YEAR", "YEARLY" -> days?.let { "$it" } ?: ""
        "PERMANENT" -> ""
        else -> days?.let { "$it" } ?: ""
    }

    fun orderStatus(code: String?): String = when (code?.uppercase(Locale.ROOT)) {
        "CREATED" -> ""
        "PAYING" -> ""
        "PAID" -> ""
        "PENDING" -> ""
        "FAILED" -> ""
        "CLOSED" -> ""
        "CANCELED" -> ""
        "CANCELLED" -> ""
        "REFUNDED" -> ""
        else -> code?.takeIf { it.isNotBlank() } ?: ""
    }

    fun paymentChannel(code: String?): String = when (code?.uppercase(Locale.ROOT)) {
        "ALIPAY" -> ""
        "WECHAT", "WX", "WECHAT_PAY" -> ""
        "APPLE", "IAP" -> ""
        "OTHER" -> ""
        "UNKNOWN" -> ""
        else -> code?.takeIf { it.isNotBlank() } ?: ""
    }

    fun activityStatus(code: String?): String = when (code?.uppercase(Locale.ROOT)) {
        "PENDING" -> ""
        "APPROVED" -> ""
        "REJECTED" -> ""
        "REDEEMED" -> ""
        else -> code?.takeIf { it.isNotBlank() } ?: ""
    }

    fun feedbackStatus(code: String?): String = when (code?.uppercase(Locale.ROOT)) {
        "OPEN" -> ""
        "PROCESSING" -> ""
        "RESOLVED" -> ""
        "CLOSED" -> ""
        else -> code?.takeIf { it.isNotBlank() } ?: ""
    }

    /**
     * Unlike the other mappers, this one lowercases, so its branch keys are written in lower case.
     */
    fun announcementType(code: String?): String = when (code?.lowercase(Locale.ROOT)) {
        "popup" -> ""
        "announcement" -> ""
        "maintenance" -> ""
        else -> code?.takeIf { it.isNotBlank() } ?: ""
    }
}
