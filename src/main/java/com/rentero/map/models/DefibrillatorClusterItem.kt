package com.rentero.map.models

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem

/**
 * Title and position are read from the current defibrillator on each call, so setting defibrillator
 * changes them without a new item.
 */
class DefibrillatorClusterItem(var defibrillator: Defibrillator) : ClusterItem {
    override fun getTitle(): String = defibrillator.name

    override fun getSnippet(): String? = null

    override fun getZIndex(): Float? = null

    override fun getPosition(): LatLng = LatLng(defibrillator.latitude, defibrillator.longitude)
}
