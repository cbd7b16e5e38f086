package com.rentero.map.models

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem

/**
 * Title and position are read from the current defibrillator on each call, so setDefibrillator
 * changes them without a new item.
 */
class DefibrillatorClusterItem(private var defibrillator: Defibrillator) : ClusterItem {
    override fun getTitle(): String = defibrillator.name

    override fun getSnippet(): Nothing? = null

    override fun getZIndex(): Float? = null

    override fun getPosition(): LatLng = LatLng(defibrillator.latitude, defibrillator.longitude)

    fun getDefibrillator(): Defibrillator = defibrillator

    fun setDefibrillator(defibrillator: Defibrillator) {
        this.defibrillator = defibrillator
    }
}
