/*
 * Wraps a MediaViewModel as a zero-argument callback that brings back every similarity group
 * previously excluded.
 */
package com.jalnetra.photo

import com.jalnetra.photo.ui.home.MediaViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Because the receiver is typed Any?, a wrong or null receiver is caught only by the cast inside
 * invoke.
 */
private class RestoreAllExcludedSimilarityGroupsFunction(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, MediaViewModel::class.java, "restoreAllExcludedSimilarityGroups", "restoreAllExcludedSimilarityGroups()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (receiver as MediaViewModel).restoreAllExcludedSimilarityGroups()
    }
}
