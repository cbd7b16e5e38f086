/*
 * Draws defibrillator markers for the clustering library, tinting each pin by the defibrillator's
 * open status and titling it with the name. Each status's icon is built once by inflating a
 * layout, tinting it and drawing it into a bitmap. That icon is then reused from a cache for new
 * and updated markers. A public flag, switched by the marker manager, stops all rendering while
 * defibrillators are hidden.
 */
package com.rentero.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView

import com.rentero.map.models.DefibrillatorClusterItem
import com.rentero.map.models.OpenStatus
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer

internal class AppClusterRenderer(
    private val context: Context,
    map: GoogleMap,
    clusterManager: ClusterManager<DefibrillatorClusterItem>,
) : DefaultClusterRenderer<DefibrillatorClusterItem>(context, map, clusterManager) {

    /**
     * Keyed by status, so each icon layout is inflated and drawn at most once per status value,
     * and later markers share the same descriptor.
     */
    private val defibrillatorIconsCache = mutableMapOf<OpenStatus, BitmapDescriptor>()
    /**
     * When false, shouldRender refuses every render pass, so reclustering after camera moves draws
     * nothing until the flag is set back to true.
     */
    var showDefibrillators = true

    override fun shouldRender(
        oldClusters: Set<Cluster<DefibrillatorClusterItem>>,
        newClusters: Set<Cluster<DefibrillatorClusterItem>>
    ): Boolean = showDefibrillators && super.shouldRender(oldClusters, newClusters)

    override fun onBeforeClusterItemRendered(item: DefibrillatorClusterItem, markerOptions: MarkerOptions) {
        with (item.defibrillator) {
            markerOptions.icon(getDefibrillatorIcon(openStatus))
            markerOptions.title(name)
        }
    }

    /**
     * Called when the library reuses an existing marker for an item; resetting the icon keeps it
     * matched to the item's current status.
     */
    override fun onClusterItemUpdated(item: DefibrillatorClusterItem, marker: Marker) {
        marker.setIcon(getDefibrillatorIcon(item.defibrillator.openStatus))
    }

    private fun getDefibrillatorIcon(openStatus: OpenStatus) : BitmapDescriptor =
        defibrillatorIconsCache.getOrPut(openStatus) {
            val markerLayout = LayoutInflater.from(context).inflate(R.layout.defibrillator_marker, null)
            val markerImageView = markerLayout.findViewById<ImageView>(R.id.marker_pin)
            val iconImageView = markerLayout.findViewById<ImageView>(R.id.marker_icon)
            // Closed and Unknown get the same grey pin; only Open is tinted green, and the inner
            // icon is white in every case.
            when (openStatus) {
                OpenStatus.Open -> {
                    // Green
                    markerImageView.setColorFilter(Color.parseColor("#45916b"))
                    iconImageView.setColorFilter(Color.WHITE)
                }
                OpenStatus.Closed -> {
                    // Grey
                    markerImageView.setColorFilter(Color.GRAY)
                    iconImageView.setColorFilter(Color.WHITE)
                }
                OpenStatus.Unknown -> {
                    // Grey
                    markerImageView.setColorFilter(Color.GRAY)
                    iconImageView.setColorFilter(Color.WHITE)
                }
            }
            renderViewToBitmap(markerLayout)
        }

    private fun renderViewToBitmap(view: View): BitmapDescriptor {
        // UNSPECIFIED lets the layout take its natural size; measure and layout must both run
        // before draw, and a zero measured width or height would make createBitmap throw.
        val measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        view.measure(measureSpec, measureSpec)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)

        val bitmap = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)

        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }

}
