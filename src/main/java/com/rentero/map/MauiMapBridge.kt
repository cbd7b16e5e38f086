/*
 * Wraps a MapManager and passes host-side visibility flags and JSON payloads through to it. It
 * also owns its own marker collection, which holds a single current-user marker. The delegate's
 * click handlers are wired into the manager at construction. The user marker is created on the
 * first location update, taking its visibility from showCurrentLocation, and later updates only
 * move it. cleanup shuts down the manager and detaches the info window adapter.
 */
package com.rentero.map

import android.content.Context
import com.rentero.map.utils.SerializationUtils
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

/**
 * Bridge between .NET MAUI and our Kotlin MapManager
 */
class MauiMapBridge(
    context: Context,
    googleMap: GoogleMap,
    delegate: AppMarkerDelegate,
    currentUserInfoWindowAdapter: GoogleMap.InfoWindowAdapter
) {
    /**
     * Callbacks are attached inside apply, so they are in place before any data reaches the
     * manager.
     */
    private val mapManager = MapManager(context, googleMap).apply {
        onDefibrillatorClickCallback = delegate::onDefibrillatorClick
        onDefibrillatorClusterClickCallback = delegate::onDefibrillatorClusterClick
        onEmergencyRoomClickCallback = delegate::onEmergencyRoomClick
    }

    /**
     * The adapter is set on this collection only, so it governs the info window of the user marker
     * and not the manager's other markers.
     */
    private val userMarkerCollection = mapManager.createMarkerCollection().apply {
        setInfoWindowAdapter(currentUserInfoWindowAdapter)
    }

    private var currentUserMarker: Marker? = null

    var showCurrentLocation = false
        set(value) {
            // Before the first location update there is no marker, so only the field changes;
            // createCurrentUserMarker reads it later.
            if (field == value) return
            field = value
            currentUserMarker?.isVisible = value
        }

    var showMarkers: Boolean = true
        set(value) {
            // The equal-value guard skips redundant manager calls; the same pattern holds for the
            // next two flags.
            if (field == value) return
            field = value
            mapManager.setShowMarkers(value)
        }

    var showDefibrillators: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            mapManager.setShowDefibrillators(value)
        }

    var showEmergencyRooms: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            mapManager.setShowEmergencyRooms(value)
        }

    /**
     * Reads false while no location update has arrived.
     */
    val isCurrentUserInfoWindowVisible: Boolean
        get() = currentUserMarker?.isInfoWindowShown == true

    fun updateCurrentLocation(latitude: Double, longitude: Double) {
        // The first call creates the marker and every later call moves it.
        if (currentUserMarker == null) {
            currentUserMarker = createCurrentUserMarker(latitude, longitude)
        } else {
            currentUserMarker?.setPosition(LatLng(latitude, longitude))
        }
    }

    fun showCurrentUserInfoWindow(isVisible: Boolean) {
        // Does nothing until a marker exists.
        if (isVisible) currentUserMarker?.showInfoWindow()
        else currentUserMarker?.hideInfoWindow()
    }

    /**
     * Update defibrillators data from JSON string
     */
    fun updateDefibrillatorsFromJson(jsonString: String) {
        val defibrillators = SerializationUtils.deserializeDefibrillators(jsonString)
        mapManager.updateDefibrillators(defibrillators)
    }

    fun updateDefibrillatorsRefreshHours(jsonString: String) {
        // The parsing is the same as updateDefibrillatorsFromJson, but the list goes to a separate
        // manager method.
        val defibrillators = SerializationUtils.deserializeDefibrillators(jsonString)
        mapManager.updateDefibrillatorsRefreshHours(defibrillators)
    }

    /**
     * Update emergency rooms data from JSON string
     */
    fun updateEmergencyRoomsFromJson(jsonString: String) {
        val emergencyRooms = SerializationUtils.deserializeEmergencyRooms(jsonString)
        mapManager.updateEmergencyRooms(emergencyRooms)
    }

    fun cleanup() {
        mapManager.cleanup()
        userMarkerCollection.setInfoWindowAdapter(null)
    }

    private fun createCurrentUserMarker(latitude: Double, longitude: Double): Marker {
        val options = MarkerOptions()
        options.position(LatLng(latitude, longitude))
        // Later flag changes reach the marker through the showCurrentLocation setter.
        options.visible(showCurrentLocation) // Use the current value
        // The marker draws above markers with a lower z-index.
        options.zIndex(20f)
        return userMarkerCollection.addMarker(options)
    }

    companion object {
        const val TAG = "MauiMapBridge"
    }
}
