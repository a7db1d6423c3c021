/*
 * Turns a Preferences stream into the onboarding version: each collect subscribes upstream and
 * re-emits every snapshot through OnboardingVersionCollector, reading an unset key as 0.
 */
package com.jalnetra.photo.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Decodes [Preferences] to the persisted onboarding version.
 */
internal class OnboardingVersionFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(OnboardingVersionCollector(collector))
    }
}
