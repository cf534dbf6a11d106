/*
 * Stores whether the user accepted the privacy terms, as a boolean in an app-wide Preferences
 * DataStore. The flag starts unset, which reads as false, and setPrivacyAgreed only ever writes
 * true.
 */
package cn.evnevel.aitake.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The delegate creates one DataStore for the "app_prefs" file, shared by every use of this
 * extension.
 */
private val Context.appDataStore: DataStore<Preferences> by preferencesDataStore(name = "app_prefs")

class PrivacyPreferenceManager(private val context: Context) {
    private val dataStore = context.appDataStore

    private val privacyAgreedKey = booleanPreferencesKey("privacy_agreed_on_first_launch")

    // An absent key maps to false, so a first launch counts as not agreed.
    val hasAgreedToPrivacy: Flow<Boolean> = dataStore.data.map { preferences ->
        preferences[privacyAgreedKey] ?: false
    }

    suspend fun setPrivacyAgreed() {
        dataStore.edit { preferences ->
            preferences[privacyAgreedKey] = true
        }
    }

    suspend fun hasAgreed(): Boolean {
        // first() returns the current value once, then stops collecting.
        return hasAgreedToPrivacy.first()
    }
}
