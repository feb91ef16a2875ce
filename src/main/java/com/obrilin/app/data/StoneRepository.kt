package com.obrilin.app.data

import android.content.Context
import android.content.SharedPreferences
import com.obrilin.app.domain.AppState
import org.json.JSONObject

class StoneRepository(context: Context) {
    private val prefs = context.getSharedPreferences("obrilin-native", Context.MODE_PRIVATE)

    fun load(): AppState {
        val raw = prefs.getString(KEY_STATE, null) ?: return AppState()
        // Stored JSON that cannot be decoded resets to default state and puts the reason in
        // lastSyncMessage instead of crashing.
        return runCatching { decodeState(JSONObject(raw)) }
            .getOrElse {
                AppState(lastSyncMessage = "Lokaler Speicher wurde zurückgesetzt: ${it.message}")
            }
    }

    fun save(state: AppState): AppState {
        // apply() writes asynchronously, and the same state is returned for chaining.
        prefs.edit().putString(KEY_STATE, encodeState(state).toString()).apply()
        return state
    }

    fun exportJson(state: AppState): String = encodeState(state, true).toString(2)

    /**
     * Nothing is caught here, so malformed input throws to the caller.
     */
    fun importJson(raw: String): AppState = decodeState(JSONObject(raw))

    fun clear(): AppState {
        prefs.edit().clear().apply()
        return AppState(lastSyncMessage = "Lokale ObriLin-Daten gelöscht.")
    }

    companion object {
        private const val KEY_STATE = "state-v2"
    }
}
