/*
 * Persists a theme choice by passing only the preset's name to the settings store.
 */
package com.jalnetra.photo.ui.profile

import com.jalnetra.photo.data.local.SettingsStore
import com.jalnetra.photo.ui.theme.AppThemePreset

/** 应用主题预设（仅持久化主题标识） */
internal suspend fun applyThemePreset(settingsStore: SettingsStore, preset: AppThemePreset) {
    settingsStore.setAppTheme(preset.name)
}
