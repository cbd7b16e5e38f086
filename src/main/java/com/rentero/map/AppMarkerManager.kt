/*
 * Keeps two marker layers in step with incoming data and three visibility switches: clustered
 * defibrillators and plain emergency-room markers. Defibrillators go through the cluster manager
 * as items, tracked by id so their open status can be refreshed in place. Emergency rooms are
 * markers in their own collection on the same MarkerManager, which routes their taps back here.
 * The two layer flags exclude each other, each setter flipping the other, while showMarkers is a
 * master switch over both. Visibility changes go through showClusters and hideClusters, which also
 * set the renderer's own flag.
 */
package com.rentero.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.LayoutInflater
import android.view.View

import com.rentero.map.models.Defibrillator
import com.rentero.map.models.DefibrillatorClusterItem
import com.rentero.map.models.EmergencyRoom
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.collections.MarkerManager

internal class AppMarkerManager (
    private val context: Context,
    private val delegate: AppMarkerDelegate,
    private val clusterManager: ClusterManager<DefibrillatorClusterItem>,
) : GoogleMap.OnMarkerClickListener {

    private var _showDefibrillators = false
    var showDefibrillators: Boolean
        get() = _showDefibrillators
        set(value) {
            // Setting this true also turns emergency rooms off, and false turns them on; setting
            // the current value again does nothing, so updateVisibility runs only on a real
            // change.
            if (_showDefibrillators != value) {
                _showDefibrillators = value
                _showEmergencyRooms = !value
                updateVisibility()
            }
        }

    private var _showEmergencyRooms = false
    var showEmergencyRooms: Boolean
        get() = _showEmergencyRooms
        set(value) {
            if (_showEmergencyRooms != value) {
                _showEmergencyRooms = value
                _showDefibrillators = !value
                updateVisibility()
            }
        }

    /**
     * Turning this off hides both layers but keeps the two layer flags, so turning it back on
     * restores whichever layer was chosen.
     */
    private var _showMarkers = true
    var showMarkers: Boolean
        get() = _showMarkers
        set(value) {
            if (_showMarkers != value) {
                _showMarkers = value
                if (value) {
                    addVisibleMarkers()
                } else {
                    hideAllMarkers()
                }
            }
        }

    private var defibrillators: Array<Defibrillator> = emptyArray()
    private var emergencyRooms: Array<EmergencyRoom> = emptyArray()

    /**
     * Built once on first use and shared by every emergency marker, including those created on
     * later updates.
     */
    private val emergencyBitmap by lazy { createEmergencyBitmap() }

    /**
     * Maps defibrillator id to its current cluster item, so a status refresh can find and replace
     * the exact item held by the cluster manager.
     */
    private val defibrillatorMarkersMap: MutableMap<String, DefibrillatorClusterItem> = mutableMapOf()
    private var emergencyRoomMarkers = emptyArray<EmergencyMarker>()
    /**
     * A separate collection lets the emergency markers be shown, hidden and clicked apart from the
     * cluster manager's own collections.
     */
    private val emergencyMarkerCollection = clusterManager.markerManager.newCollection().apply {
        setOnMarkerClickListener(this@AppMarkerManager)
    }


    fun setDefibrillators(defibrillators: Array<Defibrillator>) {
        // contentEquals compares element by element with equals, so passing an equal array
        // triggers no rebuild and no recluster.
        if (!this.defibrillators.contentEquals(defibrillators)) {
            this.defibrillators = defibrillators
            updateDefibrillators(defibrillators)
            clusterManager.cluster()
        }
    }

    /**
     * Only defibrillators already on the map whose open status changed are replaced; other ids are
     * ignored. For example, with A Open and B Closed shown, an update of A Closed and C Open
     * replaces A, leaves B and skips C.
     */
    fun refreshDefibrillatorStatuses(updatedDefibrillators: Array<Defibrillator>) {
        val updatedDefibrillatorsMap = updatedDefibrillators.associateBy { it.id }
        defibrillatorMarkersMap.mapNotNull { (id, existingItem) ->
            updatedDefibrillatorsMap[id]?.let { updatedDefibrillator ->
                if (existingItem.defibrillator.openStatus != updatedDefibrillator.openStatus) {
                    // The item is swapped for a new one rather than changed, so the renderer draws
                    // it again with the icon for the new status.
                    clusterManager.removeItem(existingItem)
                    val newItem = DefibrillatorClusterItem(updatedDefibrillator)
                    clusterManager.addItem(newItem)
                    defibrillatorMarkersMap[id] = newItem
                    return@mapNotNull newItem
                }
            }
            null
        }

        // Runs even when nothing was replaced.
        clusterManager.cluster()
    }

    fun setEmergencyRooms(emergencyRooms: Array<EmergencyRoom>) {
        if (!this.emergencyRooms.contentEquals(emergencyRooms)) {
            this.emergencyRooms = emergencyRooms
            updateEmergencyRooms(emergencyRooms)
        }
    }

    override fun onMarkerClick(marker: Marker): Boolean {
        // Only markers tagged with an EmergencyRoom are handled here; returning false for other
        // markers lets the map's default marker behavior run.
        val emergencyRoom = marker.tag as? EmergencyRoom
        emergencyRoom?.let {
            delegate.onEmergencyRoomClick(emergencyRoom.id)
            return true
        }
        return false
    }

    /**
     * When both flags are false, or the master switch is off, nothing changes. Turning the master
     * switch on shows the chosen layer.
     */
    private fun updateVisibility() {
        if (!showMarkers) return
        if (showDefibrillators) {
            showClusters()
            emergencyMarkerCollection.hideAll()
        } else if (showEmergencyRooms) {
            hideClusters()
            emergencyMarkerCollection.showAll()
        }
    }

    private fun updateDefibrillators(defibrillators: Array<Defibrillator>) {
        // Every item is dropped and re-added, so the id map is cleared alongside to stay in step
        // with the cluster manager.
        clusterManager.clearItems()
        defibrillatorMarkersMap.clear()

        defibrillators.forEach { defibrillator ->
            val item = DefibrillatorClusterItem(defibrillator)
            clusterManager.addItem(item)
            defibrillatorMarkersMap[defibrillator.id] = item
        }
    }

    private fun updateEmergencyRooms(emergencyRooms: Array<EmergencyRoom>) {
        // Old markers are removed from the map before new ones are made, so an update never leaves
        // the previous set behind.
        emergencyRoomMarkers.forEach { emergencyMarker ->
            emergencyMarker.removeMarker()
        }

        emergencyRoomMarkers = createEmergencyMarkers(emergencyRooms)

        emergencyRoomMarkers.forEach { emergencyMarker ->
            emergencyMarker.createGoogleMarker(emergencyMarkerCollection)
        }
    }

    /**
     * hideAll keeps the markers, so showing them again needs no rebuild. hideClusters also stops
     * the renderer, so reclustering draws no new defibrillator markers until the switch is on again.
     */
    private fun hideAllMarkers() {
        hideClusters()
        emergencyMarkerCollection.hideAll()
    }

    private fun addVisibleMarkers() {
        if (showDefibrillators) {
            showClusters()
        }

        if (showEmergencyRooms) {
            emergencyMarkerCollection.showAll()
        }
    }

    private fun showClusters() {
        // The renderer flag is raised before reclustering, since shouldRender would otherwise
        // reject the pass and no defibrillator markers would be drawn.
        val renderer = clusterManager.renderer as? AppClusterRenderer
        renderer?.showDefibrillators = true
        clusterManager.markerCollection.showAll()
        clusterManager.clusterMarkerCollection.showAll()

        clusterManager.cluster()
    }

    private fun hideClusters() {
        val renderer = clusterManager.renderer as? AppClusterRenderer
        renderer?.showDefibrillators = false
        clusterManager.markerCollection.hideAll()
        clusterManager.clusterMarkerCollection.hideAll()
    }

    private fun createEmergencyMarkers(items: Array<EmergencyRoom>): Array<EmergencyMarker> =
        items.map { emergencyRoom ->
            EmergencyMarker(emergencyRoom, emergencyBitmap, showEmergencyRooms && showMarkers)
        }.toTypedArray()

    private fun createEmergencyBitmap(): Bitmap {
        val markerLayout = LayoutInflater.from(context).inflate(R.layout.emergency_room_marker, null)
        val widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        markerLayout.measure(widthSpec, heightSpec)
        val width = markerLayout.measuredWidth
        val height = markerLayout.measuredHeight
        markerLayout.layout(0, 0, width, height)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        markerLayout.draw(canvas)
        return bitmap
    }

    private inner class EmergencyMarker(private val emergencyRoom: EmergencyRoom, bitmap: Bitmap, private val isVisible: Boolean) {

        private val markerOptions = MarkerOptions()
            .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
            .position(LatLng(emergencyRoom.latitude, emergencyRoom.longitude))
            .title(emergencyRoom.name)
        private var marker: Marker? = null

        fun removeMarker() {
            marker?.remove()
            marker = null
        }

        fun createGoogleMarker(markerCollection: MarkerManager.Collection) {
            // Stops a second map marker being added for the same entry; removeMarker clears the
            // reference so one can be created again.
            if (marker != null) { return }
            val createdMarker = markerCollection.addMarker(markerOptions)
            createdMarker.isVisible = isVisible
            // onMarkerClick reads this tag to recognize the marker and get the room's id.
            createdMarker.tag = emergencyRoom
            marker = createdMarker
        }

    }

}
