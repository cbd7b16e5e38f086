/*
 * Receives marker taps as ids; each result tells whether the tap was handled.
 */
package com.rentero.map

interface AppMarkerDelegate {

    fun onDefibrillatorClick(id: String): Boolean
    fun onDefibrillatorClusterClick(ids: List<String>): Boolean
    fun onEmergencyRoomClick(id: String): Boolean

}
