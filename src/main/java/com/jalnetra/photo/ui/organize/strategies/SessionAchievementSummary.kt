/*
 * Builds the achievement summary for the current organizing session from a fixed start time and
 * URI scope plus a live event list.
 */
package com.jalnetra.photo.ui.organize.strategies

import androidx.compose.runtime.State
import com.jalnetra.photo.data.local.AchievementEvent
import com.jalnetra.photo.domain.AchievementSummary
import com.jalnetra.photo.domain.summarizeAchievementSession

/** 会话成就结算：按 session 起始时间和当前 scope 的 URI 汇总成就事件。 */
internal class SessionAchievementSummary(
    private val achievementSessionStart: Long,
    private val achievementScopeUris: HashSet<String>,
    private val achievementEventsDelegate: State<List<AchievementEvent>>,
) {
    suspend operator fun invoke(): AchievementSummary {
        // The event list is read from the State on each call, so later calls include events added
        // after construction, while the start time and URI set stay as given.
        return summarizeAchievementSession(
            achievementEvents = achievementEventsDelegate.value,
            sessionStart = achievementSessionStart,
            scopeUris = achievementScopeUris,
        )
    }
}
