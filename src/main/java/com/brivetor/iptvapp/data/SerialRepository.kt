/*
 * Stores one serial string in the preferences DataStore named settings and exposes it as a Flow.
 * The Flow emits the stored value, or null when none is saved, and emits again after each change.
 * Writes use a suspending edit, so saveSerial must run in a coroutine.
 */
package com.brivetor.iptvapp.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// The app's preferences DataStore, one per process
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

class SerialRepository(private val context: Context) {

    private val SERIAL_KEY = stringPreferencesKey("serial_number")

    // Flow to observe the serial number
    val serialNumber: Flow<String?> = context.dataStore.data.map { preferences ->
        // Retrieve the saved serial, or null if none was stored
        preferences[SERIAL_KEY]
    }

    // Function to save the serial number
    suspend fun saveSerial(serial: String) {
        // The edit is applied atomically, and saving again overwrites the previous serial.
        context.dataStore.edit { preferences ->
            preferences[SERIAL_KEY] = serial
        }
    }
}
