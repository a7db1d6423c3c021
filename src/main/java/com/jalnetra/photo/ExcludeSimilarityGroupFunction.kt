/*
 * Turns a MediaViewModel into a callback that removes one group of similar media items from the
 * similarity results.
 */
package com.jalnetra.photo

import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.ui.home.MediaViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The receiver is typed Any?, so a non-MediaViewModel or null receiver only fails when invoke
 * performs the cast.
 */
private class ExcludeSimilarityGroupFunction(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, MediaViewModel::class.java, "excludeSimilarityGroup", "excludeSimilarityGroup(Ljava/util/List;)V", 0),
    Function1<List<MediaItem>, Any?> {
    override fun invoke(group: List<MediaItem>) {
        (receiver as MediaViewModel).excludeSimilarityGroup(group)
    }
}
