/*
 * Binds a MediaViewModel into a one-argument callback that reverts the organize result recorded
 * for a single media item.
 */
package com.jalnetra.photo

import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.ui.home.MediaViewModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class UndoOrganizeResultFunction(receiver: MediaViewModel) :
    FunctionReferenceImpl(1, receiver, MediaViewModel::class.java, "undoOrganizeResult", "undoOrganizeResult(Lcom/jalnetra/photo/domain/MediaItem;)V", 0),
    Function1<MediaItem, Any?> {
    /**
     * Only the given item is passed on, unlike resetOrganizeResults, which takes a whole list.
     */
    override fun invoke(item: MediaItem) = (receiver as MediaViewModel).undoOrganizeResult(item)
}
