package com.jalnetra.photo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.jalnetra.photo.data.local.CompressionHistoryEntity
import com.jalnetra.photo.data.local.VideoCompressionTaskEntity
import com.jalnetra.photo.domain.AchievementOverview
import com.jalnetra.photo.domain.AchievementSummary
import com.jalnetra.photo.domain.MediaItem
import com.jalnetra.photo.domain.SimilarityIndexState

// Re-invoke the composables when their restart scope is recomposed.
@Composable
private fun crashReportDialogContent209(
    visible: Boolean,
    auto: Boolean,
    log: String,
    onDismiss: () -> Unit,
    onUpload: () -> Unit,
    onSave: () -> Unit
) {
    // onDismiss, onUpload and onSave all have the type () -> Unit and are passed by position, so
    // the compiler cannot catch a swap. Their order must match CrashReportDialog's parameters.
    CrashReportDialog(visible, auto, log, onDismiss, onUpload, onSave)
}

@Composable
private fun mediaAccessRequiredContent142(
    modifier: Modifier,
    onAuthorize: () -> Unit
) {
    MediaAccessRequiredState(modifier, onAuthorize)
}

@Composable
private fun photoAppContent141(
    mediaAccessState: MediaAccessState,
    similarityAnalysisCount: Int,
    restartPreview: () -> Unit,
    onboardingShown: () -> Unit,
    onRequestAuthorizationEnabledChange: () -> Unit,
    selectedTopLevelRoute: String,
    setSelectedTopLevelRoute: () -> Unit,
    onAddVideoRequested: () -> Unit
) {
    // The four callbacks all have the type () -> Unit and are forwarded by position. Keep this
    // order in step with PhotoApp's parameter list, because a swapped callback still compiles.
    PhotoApp(mediaAccessState, similarityAnalysisCount, restartPreview, onboardingShown, onRequestAuthorizationEnabledChange, selectedTopLevelRoute, setSelectedTopLevelRoute, onAddVideoRequested)
}

@Composable
private fun photoAppContent25(
    mediaAccessState: MediaAccessState,
    similarityAnalysisCount: Int,
    restartPreview: () -> Unit,
    onboardingShown: () -> Unit,
    onRequestAuthorizationEnabledChange: () -> Unit,
    selectedTopLevelRoute: String,
    setSelectedTopLevelRoute: () -> Unit,
    onAddVideoRequested: () -> Unit
) {
    // This forwards the same arguments in the same order as the wrapper above, so change both
    // together.
    PhotoApp(mediaAccessState, similarityAnalysisCount, restartPreview, onboardingShown, onRequestAuthorizationEnabledChange, selectedTopLevelRoute, setSelectedTopLevelRoute, onAddVideoRequested)
}

@Composable
private fun photoAppContent26(
    mediaAccessState: MediaAccessState,
    similarityAnalysisCount: Int,
    restartPreview: () -> Unit,
    onboardingShown: () -> Unit,
    onRequestAuthorizationEnabledChange: () -> Unit,
    selectedTopLevelRoute: String,
    setSelectedTopLevelRoute: () -> Unit,
    onAddVideoRequested: () -> Unit
) {
    PhotoApp(mediaAccessState, similarityAnalysisCount, restartPreview, onboardingShown, onRequestAuthorizationEnabledChange, selectedTopLevelRoute, setSelectedTopLevelRoute, onAddVideoRequested)
}

/**
 * Reading .value inside a composition or snapshot observer records the read, so the caller is
 * recomposed when this state changes. Outside one, it only returns the current value.
 */
private fun readSimilarityIndexState(property: State<SimilarityIndexState>): SimilarityIndexState = property.value

private fun readBoolean117(property: State<Boolean>): Boolean = property.value

private fun readInt118(property: State<Int>): Int = property.value

private fun readMediaItems119(property: State<List<MediaItem>>): List<MediaItem> = property.value

private fun readInt120(property: State<Int>): Int = property.value

private fun readInt121(property: State<Int>): Int {
    return property.value
}

private fun readVideoTasks122(property: State<List<VideoCompressionTaskEntity>>): List<VideoCompressionTaskEntity> {
    return property.value
}

private fun readHistory123(property: State<List<CompressionHistoryEntity>>): List<CompressionHistoryEntity> {
    return property.value
}

private fun readStringSet124(property: State<Set<String>>): Set<String> {
    return property.value
}

private fun readMediaItems125(property: State<List<MediaItem>>): List<MediaItem> {
    return property.value
}

private fun readBoolean126(property: State<Boolean>): Boolean {
    return property.value
}

private fun readInt127(property: State<Int>): Int {
    return property.value
}

private fun readLong128(property: State<Long>): Long {
    return property.value
}

private fun readInt129(property: State<Int>): Int {
    return property.value
}

private fun readAchievementSummary130(property: State<AchievementSummary>): AchievementSummary {
    return property.value
}

private fun readLong131(property: State<Long>): Long {
    return property.value
}

/**
 * The overview may be null, and callers must handle the case where it is absent.
 */
private fun readAchievementOverview132(property: State<AchievementOverview?>): AchievementOverview? {
    return property.value
}

private fun readLong133(property: State<Long>): Long {
    return property.value
}

private fun readBoolean134(property: State<Boolean>): Boolean {
    return property.value
}

private fun readBoolean135(property: State<Boolean>): Boolean {
    return property.value
}

/**
 * The stored action may itself be null, so check it before invoking.
 */
private fun readPermanentDeleteAction151(property: State<(() -> Unit)?>): (() -> Unit)? {
    return property.value
}

/**
 * Readers are notified only when the property is assigned. Pass a new list instead of relying on
 * changes inside the current one.
 */
private fun setPathList154(property: MutableState<List<String>>, value: List<String>) {
    property.value = value
}

private fun setPathList157(property: MutableState<List<String>>, value: List<String>) {
    property.value = value
}

private fun setText163(property: MutableState<String>, value: String) {
    property.value = value
}

/**
 * intValue writes the primitive int directly, which avoids the boxing a MutableState<Int> would
 * need.
 */
private fun setIntState166(property: MutableIntState, value: Int) {
    property.intValue = value
}

private fun setIntState169(property: MutableIntState, value: Int) {
    property.intValue = value
}

/**
 * longValue stores the primitive long without boxing it.
 */
private fun setLongState172(property: MutableLongState, value: Long) {
    property.longValue = value
}

private fun setPathList180(property: MutableState<List<String>>, value: List<String>) {
    property.value = value
}

private fun setText183(property: MutableState<String>, value: String) {
    property.value = value
}

private fun setText189(property: MutableState<String>, value: String) {
    property.value = value
}

private fun setIntState192(property: MutableIntState, value: Int) {
    property.intValue = value
}

private fun setIntState195(property: MutableIntState, value: Int) {
    property.intValue = value
}

private fun setLongState198(property: MutableLongState, value: Long) {
    property.longValue = value
}
