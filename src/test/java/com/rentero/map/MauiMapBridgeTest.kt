/*
 * Checks MauiMapBridge against a GoogleMap under Robolectric with native graphics, so marker icons
 * are real bitmaps whose pixels can be read. JUnit builds a fresh instance for each test: a map at
 * zoom 16, a delegate that records every click in clicks and answers delegateAnswer, and an
 * adapter that records info-window requests and returns null. After changes that go through
 * clustering, tests call map.settle before reading map.markers. The first group covers one job
 * each; the second pins down the rules those jobs depend on.
 */
package com.rentero.map

import android.graphics.Color
import android.view.View
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.maps.android.clustering.ClusterManager
import com.rentero.map.models.DefibrillatorClusterItem
import com.rentero.map.utils.SerializationUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MauiMapBridgeTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * The camera is set before the bridge exists, so defibrillators render as single markers from
     * the first pass.
     */
    private val map = GoogleMap().apply { moveCamera(CameraPosition.fromLatLngZoom(LatLng(50.015, 14.42), 16f)) }
    private val clicks = mutableListOf<String>()
    /**
     * What every delegate callback returns; one test sets it to false before any tap to see which
     * clicks then go unhandled.
     */
    private var delegateAnswer = true
    private val infoWindowsAsked = mutableListOf<Marker>()
    private val delegate = object : AppMarkerDelegate {
        override fun onDefibrillatorClick(id: String) = delegateAnswer.also { clicks += "defibrillator $id" }
        // Sorting the ids keeps the expected string from depending on the order the cluster hands
        // them over.
        override fun onDefibrillatorClusterClick(ids: List<String>) = delegateAnswer.also { clicks += "cluster ${ids.sorted()}" }
        override fun onEmergencyRoomClick(id: String) = delegateAnswer.also { clicks += "emergency room $id" }
    }
    private val adapter = object : GoogleMap.InfoWindowAdapter {
        // Returning null sends the map on to getInfoContents; the recording counts one entry per
        // time an info window is opened.
        override fun getInfoWindow(marker: Marker): View? = null.also { infoWindowsAsked += marker }
        override fun getInfoContents(marker: Marker): View? = null
    }
    private val bridge = MauiMapBridge(context, map, delegate, adapter)

    /** Four defibrillators about 1 km apart: single markers at zoom 16, one cluster at zoom 10. */
    private val defibrillatorsJson = (1..4).joinToString(",", "[", "]") { i ->
        """{"id":"d$i","latitude":${50 + i / 100.0},"longitude":14.42,"name":"AED $i","openStatus":"${if (i == 1) "Open" else "Closed"}"}"""
    }
    private val emergencyRoomsJson = """[{"id":"e1","latitude":50.1,"longitude":14.5,"name":"ER 1"},
        {"id":"e2","latitude":50.2,"longitude":14.6,"name":"ER 2"}]"""

    /**
     * single throws unless exactly one marker has the title, so a duplicate or a lost marker fails
     * right at the lookup.
     */
    private fun marker(title: String) = map.markers.single { it.title == title }
    /**
     * Pixel (1, 1), just inside the icon's corner; the tests compare it with the expected status
     * colour.
     */
    private fun pinColour(marker: Marker) = marker.icon.bitmap.getPixel(1, 1)

    /**
     * Layer on, then data, then settle, so clustering has added the markers before a test reads
     * them.
     */
    private fun showDefibrillators() {
        bridge.showDefibrillators = true
        bridge.updateDefibrillatorsFromJson(defibrillatorsJson)
        map.settle()
    }

    // One test a job

    @Test
    fun defibrillatorsFromJsonBecomeMarkersColouredByStatus() {
        showDefibrillators()
        // Sorted, so the check does not rest on the order the renderer adds markers in.
        assertEquals((1..4).map { "AED $it" }, map.markers.map { it.title }.sorted())
        // For i = 2 the JSON has latitude 50 + 2 / 100.0 = 50.02, so this checks that coordinates
        // pass through unchanged.
        assertEquals(LatLng(50.02, 14.42), marker("AED 2").position)
        // Only AED 1 is Open in defibrillatorsJson; Open is expected as #45916b and Closed as
        // gray.
        assertEquals(Color.parseColor("#45916b"), pinColour(marker("AED 1")))
        assertEquals(Color.GRAY, pinColour(marker("AED 2")))
        val icon = marker("AED 1").icon.bitmap
        // A white centre shows that something is drawn over the fill, not just a solid colour.
        assertEquals(Color.WHITE, icon.getPixel(icon.width / 2, icon.height / 2))
    }

    @Test
    fun refreshSwapsOnlyTheItemsWhoseStatusChanged() {
        showDefibrillators()
        val unchanged = marker("AED 2")
        // The first replace turns every Open into Closed; the second turns only the last item's
        // Closed (the one just before "}]) into Open. So d1 becomes Closed, d4 becomes Open, and
        // d2 and d3 stay Closed.
        bridge.updateDefibrillatorsRefreshHours(defibrillatorsJson.replace("Open", "Closed").replace("Closed\"}]", "Open\"}]"))
        map.settle()
        assertEquals(Color.GRAY, pinColour(marker("AED 1")))
        assertEquals(Color.parseColor("#45916b"), pinColour(marker("AED 4")))
        // The same Marker object for AED 2, whose status did not change, so its marker was neither
        // removed nor re-added.
        assertSame(unchanged, marker("AED 2"))
    }

    @Test
    fun emergencyRoomsFromJsonShowOnlyWithTheirLayer() {
        // No settle: emergency-room markers are expected to exist at once after the update, hidden
        // while their layer is off.
        bridge.updateEmergencyRoomsFromJson(emergencyRoomsJson)
        assertFalse(marker("ER 1").isVisible)
        // One shared bitmap object, so the icon is expected to be built once and reused.
        assertSame(marker("ER 1").icon.bitmap, marker("ER 2").icon.bitmap)
        bridge.showEmergencyRooms = true
        // The new list replaces the old one: e1 and e2 go, and e3, added while the layer is on, is
        // visible.
        bridge.updateEmergencyRoomsFromJson("""[{"id":"e3","latitude":50.3,"longitude":14.7,"name":"ER 3"}]""")
        assertEquals(listOf("ER 3"), map.markers.map { it.title })
        assertTrue(marker("ER 3").isVisible)
    }

    @Test
    fun layersAndTheMasterSwitchPickWhatShows() {
        bridge.updateEmergencyRoomsFromJson(emergencyRoomsJson)
        showDefibrillators()
        assertTrue(marker("AED 1").isVisible)
        assertFalse(marker("ER 1").isVisible)
        // With the master switch off, even a zoom-out and a new list with Unknown statuses, once
        // settled, must leave every marker hidden.
        bridge.showMarkers = false
        map.moveCamera(CameraPosition.fromLatLngZoom(LatLng(50.025, 14.42), 10f))
        bridge.updateDefibrillatorsFromJson(defibrillatorsJson.replace("Closed", "Unknown"))
        map.settle()
        assertTrue(map.markers.none { it.isVisible })
        // Layer flags changed while the master switch is off must still show nothing until it
        // turns back on.
        bridge.showDefibrillators = false
        bridge.showEmergencyRooms = true
        assertTrue(map.markers.none { it.isVisible })
        bridge.showMarkers = true
        map.settle()
        // Once back on, only the layer chosen in the meantime shows, in the order its markers were
        // added.
        assertEquals(listOf("ER 1", "ER 2"), map.markers.filter { it.isVisible }.map { it.title })
    }

    @Test
    fun clicksReachTheDelegate() {
        showDefibrillators()
        // tap returns the click listener's answer, so true means the delegate's true came back
        // through the bridge.
        assertTrue(map.tap(marker("AED 3")))
        bridge.updateEmergencyRoomsFromJson(emergencyRoomsJson)
        bridge.showEmergencyRooms = true
        assertTrue(map.tap(marker("ER 2")))
        bridge.showEmergencyRooms = false
        // Turning emergency rooms off must bring the defibrillators back: at zoom 10 the four are
        // expected to form one untitled cluster, the only visible marker without a title.
        map.moveCamera(CameraPosition.fromLatLngZoom(LatLng(50.025, 14.42), 10f))
        map.settle()
        assertTrue(map.tap(map.markers.single { it.title == null && it.isVisible }))
        assertEquals(listOf("defibrillator d3", "emergency room e2", "cluster [d1, d2, d3, d4]"), clicks)
    }

    @Test
    fun theUserMarkerMovesAndOpensItsInfoWindowThroughTheAppsAdapter() {
        bridge.updateCurrentLocation(50.0, 14.0)
        // One marker after two updates, so the second update moves the user's marker instead of
        // adding another.
        bridge.updateCurrentLocation(50.5, 14.5)
        map.settle()
        val user = map.markers.single()
        assertEquals(LatLng(50.5, 14.5), user.position)
        assertEquals(20f, user.zIndex)
        // The position is known, but the marker stays hidden until showCurrentLocation is set.
        assertFalse(user.isVisible)
        bridge.showCurrentLocation = true
        assertTrue(user.isVisible)
        bridge.showCurrentUserInfoWindow(true)
        assertTrue(bridge.isCurrentUserInfoWindowVisible)
        // Exactly one adapter call, with the user's marker, for the one time the window was
        // opened.
        assertEquals(listOf(user), infoWindowsAsked)
        bridge.showCurrentUserInfoWindow(false)
        assertFalse(bridge.isCurrentUserInfoWindowVisible)
    }

    @Test
    fun zoomRegroupsDefibrillatorsButBringsNoneBackWhileHidden() {
        showDefibrillators()
        map.moveCamera(CameraPosition.fromLatLngZoom(LatLng(50.025, 14.42), 10f))
        map.settle()
        // listOf(null): at zoom 10 the only visible marker is the untitled cluster.
        assertEquals(listOf(null), map.markers.filter { it.isVisible }.map { it.title })
        map.moveCamera(CameraPosition.fromLatLngZoom(LatLng(50.025, 14.42), 16f))
        map.settle()
        assertEquals(4, map.markers.count { it.isVisible && it.title != null })
        bridge.showEmergencyRooms = true
        map.moveCamera(CameraPosition.fromLatLngZoom(LatLng(50.025, 14.42), 10f))
        map.settle()
        // With emergency rooms on and none loaded, regrouping on zoom must not show the
        // defibrillators again.
        assertTrue(map.markers.none { it.isVisible })
    }

    @Test
    fun cleanupLeavesClicksUnhandledAndDetachesTheCameraAndTheAdapter() {
        showDefibrillators()
        bridge.updateEmergencyRoomsFromJson(emergencyRoomsJson)
        bridge.updateCurrentLocation(50.0, 14.0)
        // From here on, taps and the info-window request must reach neither the delegate nor the
        // adapter, so clicks and infoWindowsAsked stay empty.
        bridge.cleanup()
        map.moveCamera(CameraPosition.fromLatLngZoom(LatLng(50.025, 14.42), 10f))
        map.settle()
        // The camera listener is detached, so the zoom-10 move does not regroup the markers and
        // the single AED 1 marker is still there to tap.
        assertFalse(map.tap(marker("AED 1")))
        map.tap(marker("ER 1"))
        bridge.showCurrentUserInfoWindow(true)
        assertTrue(clicks.isEmpty() && infoWindowsAsked.isEmpty())
    }

    // The rules that the jobs rest on

    @Test
    fun badJsonLogsAnErrorAndGivesAnEmptyList() {
        // One item without openStatus is expected to empty the whole list, not just drop that
        // item.
        assertEquals(0, SerializationUtils.deserializeDefibrillators("""[{"id":"d1","latitude":1,"longitude":2,"name":"A"}]""").size)
        assertEquals(0, SerializationUtils.deserializeEmergencyRooms("not json").size)
        assertEquals(0, SerializationUtils.deserializeDefibrillators("").size)
        // ShadowLog keeps the android.util.Log calls. Three bad inputs but only two expected
        // errors, so one of them gives its empty list without logging an error.
        assertEquals(2, ShadowLog.getLogsForTag("SerializationUtils").count { it.type == android.util.Log.ERROR })
    }

    @Test
    fun theSameListAgainKeepsItsMarkers() {
        showDefibrillators()
        // getMarkers returns a copy, so this snapshot is compared element by element. The Marker
        // here has no equals of its own, so equal lists mean the same marker objects survived.
        val markers = map.markers
        bridge.updateDefibrillatorsFromJson(defibrillatorsJson)
        map.settle()
        assertEquals(markers, map.markers)
    }

    @Test
    fun refreshAddsNoIdThatIsNotShownAndKeepsThoseLeftOut() {
        showDefibrillators()
        val markers = map.markers
        // d9 is not among the shown ids, so the refresh must neither add it nor drop d1 to d4,
        // which its list leaves out.
        bridge.updateDefibrillatorsRefreshHours("""[{"id":"d9","latitude":1,"longitude":2,"name":"New","openStatus":"Open"}]""")
        map.settle()
        assertEquals(markers, map.markers)
    }

    @Test
    fun eachLayerSetterFlipsTheOtherAndTheCurrentValueChangesNothing() {
        // A bare AppMarkerManager on its own ClusterManager, outside the bridge, so the two layer
        // flags are tested alone.
        val manager = AppMarkerManager(context, delegate, ClusterManager<DefibrillatorClusterItem>(context, map))
        // By the test's name this false is already the current value, so it must not turn
        // emergency rooms on.
        manager.showDefibrillators = false
        assertFalse(manager.showEmergencyRooms)
        manager.showEmergencyRooms = true
        assertFalse(manager.showDefibrillators)
        manager.showDefibrillators = true
        assertFalse(manager.showEmergencyRooms)
    }

    @Test
    fun aDelegateThatAnswersFalseLeavesDefibrillatorClicksUnhandledButEmergencyRoomClicksConsumed() {
        // Set before any marker exists, so every callback in this test answers false.
        delegateAnswer = false
        showDefibrillators()
        bridge.updateEmergencyRoomsFromJson(emergencyRoomsJson)
        // The same false answer gives different results: the defibrillator tap is unhandled while
        // the emergency-room tap is still consumed.
        assertFalse(map.tap(marker("AED 1")))
        assertTrue(map.tap(marker("ER 1")))
        assertEquals(listOf("defibrillator d1", "emergency room e1"), clicks)
    }
}
