package com.jalnetra.photo.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** SettingsStore 读写的偏好存储，每个进程一份。 */
internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
