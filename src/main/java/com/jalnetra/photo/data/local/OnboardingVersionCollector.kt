package com.jalnetra.photo.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps raw [Preferences] to an onboarding version integer for [OnboardingVersionFlow].
 */
internal class OnboardingVersionCollector(
    private val collector: FlowCollector<Int>,
) : FlowCollector<Preferences> {
    /**
     * A missing key yields 0. This emits for every snapshot, even when this key is unchanged.
     */
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SettingsStore.KEY_ONBOARDING_VERSION] ?: 0)
    }
}
