/*
 * Wires a Google map to a cluster manager and the marker manager, then exposes data updates,
 * visibility switches and click callbacks to the rest of the app. The constructor installs the
 * custom renderer and cluster click listeners and creates the marker manager over the same cluster
 * manager. It also lets camera-idle events trigger reclustering. Clicks from both layers arrive
 * through the delegate methods and are forwarded to the optional callbacks.
 */
package com.rentero.map

import android.content.Context

import com.rentero.map.models.Defibrillator
import com.rentero.map.models.DefibrillatorClusterItem
import com.rentero.map.models.EmergencyRoom
import com.google.android.gms.maps.GoogleMap
import com.google.maps.android.clustering.ClusterManager

internal class MapManager(
    private val context: Context,
    private val googleMap: GoogleMap,
) : AppMarkerDelegate {

    private val clusterManager: ClusterManager<DefibrillatorClusterItem>
    private val appMarkerManager: AppMarkerManager

    var onDefibrillatorClickCallback: ((String) -> Boolean)? = null
    var onDefibrillatorClusterClickCallback: ((List<String>) -> Boolean)? = null
    var onEmergencyRoomClickCallback: ((String) -> Boolean)? = null

    init {
        // The cluster manager must exist before AppMarkerManager is built, since that constructor
        // creates its emergency collection from this cluster manager's MarkerManager.
        clusterManager = ClusterManager<DefibrillatorClusterItem>(context, googleMap).also { clusterManager ->
            clusterManager.renderer = AppClusterRenderer(context, googleMap, clusterManager)
            clusterManager.setOnClusterClickListener { cluster ->
                onDefibrillatorClusterClick(cluster.items.map { item -> item.defibrillator.id })
            }
            clusterManager.setOnClusterItemClickListener { item ->
                onDefibrillatorClick(item.defibrillator.id)
            }
        }

        appMarkerManager = AppMarkerManager(context, this, clusterManager)

        googleMap.setOnCameraIdleListener(clusterManager)
    }

    /**
     * Returns a new collection on the same MarkerManager that holds the cluster and emergency
     * markers.
     */
    fun createMarkerCollection() = clusterManager.markerManager.Collection()

    fun updateDefibrillators(defibrillators: Array<Defibrillator>) = appMarkerManager.setDefibrillators(defibrillators)
    fun updateDefibrillatorsRefreshHours(defibrillators: Array<Defibrillator>) = appMarkerManager.refreshDefibrillatorStatuses(defibrillators)
    fun updateEmergencyRooms(emergencyRooms: Array<EmergencyRoom>) = appMarkerManager.setEmergencyRooms(emergencyRooms)

    fun setShowMarkers(show: Boolean) {
        appMarkerManager.showMarkers = show
    }

    fun setShowDefibrillators(show: Boolean) {
        appMarkerManager.showDefibrillators = show
    }

    fun setShowEmergencyRooms(show: Boolean) {
        appMarkerManager.showEmergencyRooms = show
    }

    /**
     * After this, the delegate methods return false for every click, and the map no longer
     * reclusters on camera idle.
     */
    fun cleanup() {
        clusterManager.clearItems()
        googleMap.setOnCameraIdleListener(null)
        onDefibrillatorClickCallback = null
        onDefibrillatorClusterClickCallback = null
        onEmergencyRoomClickCallback = null
    }

    /**
     * A missing callback counts as not handled, so the map or cluster manager falls back to its
     * default click behavior.
     */
    override fun onDefibrillatorClick(id: String) = onDefibrillatorClickCallback?.invoke(id) == true
    override fun onDefibrillatorClusterClick(ids: List<String>) = onDefibrillatorClusterClickCallback?.invoke(ids) == true
    override fun onEmergencyRoomClick(id: String) = onEmergencyRoomClickCallback?.invoke(id) == true

}
