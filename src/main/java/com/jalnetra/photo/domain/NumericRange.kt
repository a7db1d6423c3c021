/*
 * Inclusive optional bounds, where a null bound leaves that side open.
 */
package com.jalnetra.photo.domain

import java.io.Serializable

data class NumericRange(
    val min: Long? = null,
    val max: Long? = null
) : Serializable {
    fun contains(value: Long): Boolean =
        (min == null || value >= min) && (max == null || value <= max)

    /**
     * Bounds must be non-negative with min not above max, so min 5 and max 3 is invalid.
     */
    val valid: Boolean
        get() = (min == null || min >= 0) &&
            (max == null || max >= 0) &&
            (min == null || max == null || min <= max)

    val active: Boolean
        get() = min != null || max != null
}
