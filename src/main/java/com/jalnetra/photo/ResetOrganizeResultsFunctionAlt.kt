/*
 * Targets the same resetOrganizeResults method with the same signature as
 * ResetOrganizeResultsFunction, giving a second callback type with identical behavior.
 */
package com.jalnetra.photo

import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.ui.home.MediaViewModel
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

private class ResetOrganizeResultsFunctionAlt(receiver: MediaViewModel) :
    FunctionReferenceImpl(2, receiver, MediaViewModel::class.java, "resetOrganizeResults", "resetOrganizeResults(Ljava/util/List;Lkotlin/jvm/functions/Function0;)V", 0),
    Function2<List<MediaItem>, () -> Unit, Any?> {
    /**
     * Items and the completion callback go straight to the view model, which alone decides when
     * onDone runs.
     */
    override fun invoke(items: List<MediaItem>, onDone: () -> Unit) =
        (receiver as MediaViewModel).resetOrganizeResults(items, onDone)
}
