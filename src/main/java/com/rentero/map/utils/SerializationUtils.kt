/*
 * Decodes JSON array text into defibrillator or emergency room arrays through one shared Json
 * instance; decoding exceptions are logged and turned into an empty array.
 */
package com.rentero.map.utils

import android.util.Log
import com.rentero.map.models.Defibrillator
import com.rentero.map.models.EmergencyRoom
import kotlinx.serialization.json.Json

object SerializationUtils {
    
    private const val TAG = "SerializationUtils"
    
    /**
     * Unknown JSON keys are skipped instead of failing the decode.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
    
    fun deserializeDefibrillators(jsonString: String): Array<Defibrillator> {
        return try {
            // Exact text match only, so "[ ]" still reaches the decoder.
            if (jsonString.isEmpty() || jsonString == "[]") {
                emptyArray()
            } else {
                json.decodeFromString<Array<Defibrillator>>(jsonString)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error deserializing defibrillators: $e")
            emptyArray()
        }
    }
    
    fun deserializeEmergencyRooms(jsonString: String): Array<EmergencyRoom> {
        return try {
            if (jsonString.isEmpty() || jsonString == "[]") {
                emptyArray()
            } else {
                json.decodeFromString<Array<EmergencyRoom>>(jsonString)
            }
        } catch (e: Exception) {
            // Malformed JSON or a missing required field ends here, giving the same empty result
            // as no data.
            Log.e(TAG, "Error deserializing emergency rooms: $e")
            emptyArray()
        }
    }
}
