package com.rentero.map

import android.os.Looper
import com.google.android.gms.maps.GoogleMap
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * android-maps-utils clusters and renders on its own threads, which hand work back to the main
 * looper and wait for it. Lets the main looper run, with short sleeps, until the map's markers
 * have stopped changing for a while.
 */
internal fun GoogleMap.settle() {
    var last: Any? = null
    var quietRounds = 0
    while (quietRounds < 10) {
        Thread.sleep(30)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        val now = markers.map { listOf(it, it.position, it.isVisible, it.icon) }
        if (now == last) quietRounds++ else quietRounds = 0
        last = now
    }
}
