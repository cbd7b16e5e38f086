/* Stand-in for the Google Maps SDK's AdvancedMarkerOptions, named by MarkerManager.Collection.addMarker. */
package com.google.android.gms.maps.model;

public class AdvancedMarkerOptions extends MarkerOptions {
}
