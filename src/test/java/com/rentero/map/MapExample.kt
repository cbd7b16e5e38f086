/*
 * Drives a MauiMapBridge over a GoogleMap under Robolectric as a host would, printing what happens
 * instead of asserting it. It loads defibrillators, emergency rooms and the user's location, then
 * switches layers and opens the user's info window. After each change that goes through clustering
 * it calls settle, then prints and taps the markers. The delegate and the adapter print what
 * reaches them, so the output is read by eye, not checked.
 */
package com.rentero.map

import android.view.View
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The .NET MAUI host's part, on the stand-in map: `mvn -q test -Dtest=MapExample`.
 * Surefire leaves it out of the tests by its name.
 */
@RunWith(RobolectricTestRunner::class)
class MapExample {

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val map = GoogleMap()
        // Each callback prints what it got and returns true; the test class shows that a true
        // answer makes a defibrillator tap count as handled.
        val delegate = object : AppMarkerDelegate {
            override fun onDefibrillatorClick(id: String) = true.also { println("delegate: defibrillator $id") }
            override fun onDefibrillatorClusterClick(ids: List<String>) = true.also { println("delegate: cluster $ids") }
            override fun onEmergencyRoomClick(id: String) = true.also { println("delegate: emergency room $id") }
        }
        val adapter = object : GoogleMap.InfoWindowAdapter {
            // A null whole window makes the map go on to getInfoContents, which builds the text
            // view below.
            override fun getInfoWindow(marker: Marker): View? = null
            override fun getInfoContents(marker: Marker): View {
                println("adapter: info window for the user at ${marker.position}")
                return TextView(context).apply { text = "You are here" }
            }
        }
        val bridge = MauiMapBridge(context, map, delegate, adapter)
        // Zoom 16 is set before any data, the zoom at which the test class expects markers about 1
        // km apart to stay single rather than clustered.
        map.moveCamera(CameraPosition.fromLatLngZoom(LatLng(50.087, 14.421), 16f))

        bridge.showDefibrillators = true
        bridge.updateDefibrillatorsFromJson("""[
            {"id":"d1","latitude":50.0870,"longitude":14.4210,"name":"Old Town Hall","openStatus":"Open"},
            {"id":"d2","latitude":50.0810,"longitude":14.4280,"name":"Main Station","openStatus":"Closed"}]""")
        bridge.updateEmergencyRoomsFromJson("""[{"id":"e1","latitude":50.0750,"longitude":14.4180,"name":"General Hospital"}]""")
        bridge.updateCurrentLocation(50.085, 14.420)
        bridge.showCurrentLocation = true
        // Clustering renders off the main thread, so without settle the printout could still lack
        // the defibrillators.
        map.settle()
        printMap("defibrillators layer", map)
        // first throws NoSuchElementException if no marker has this title, which ends the run
        // here.
        map.tap(map.markers.first { it.title == "Old Town Hall" })

        // Per the test class, turning emergency rooms on hides the defibrillators, so only the
        // hospital should print as visible.
        bridge.showEmergencyRooms = true
        map.settle()
        printMap("emergency rooms layer", map)
        map.tap(map.markers.first { it.title == "General Hospital" })

        // true opens the user marker's info window, which asks the adapter above and prints its
        // line.
        bridge.showCurrentUserInfoWindow(true)
        println("user info window shown: ${bridge.isCurrentUserInfoWindowVisible}")
        bridge.cleanup()
    }

    private fun printMap(heading: String, map: GoogleMap) {
        println("map ($heading):")
        // Cluster markers carry no title, so they print as (no title).
        map.markers.forEach { println("  ${it.title ?: "(no title)"} at ${it.position}, ${if (it.isVisible) "visible" else "hidden"}") }
    }
}
