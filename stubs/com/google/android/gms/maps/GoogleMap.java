/*
 * Stand-in for the Google Maps SDK's GoogleMap, a renderer that can't be had here. It draws
 * nothing: it keeps its markers, listeners and camera. Besides the members that this library and
 * android-maps-utils call, getMarkers, tap and moveCamera let a host or a test look at the map and
 * act as its user does.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnInfoWindowLongClickListener {
        void onInfoWindowLongClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    /** The stand-in's screen size, in dp. */
    private static final int WIDTH = 400;
    private static final int HEIGHT = 800;

    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
    private OnMarkerClickListener markerClickListener;
    private OnCameraIdleListener cameraIdleListener;
    private InfoWindowAdapter infoWindowAdapter;
    private Marker infoWindowMarker;

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    /** The markers on the map, oldest first. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public Projection getProjection() {
        return new Projection(cameraPosition, WIDTH, HEIGHT);
    }

    /** Moves the camera at once, as a user's gesture that ends there; the camera then idles. */
    public void moveCamera(CameraPosition position) {
        cameraPosition = position;
        if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
    }

    /** A user's tap on a marker; true when a listener handled it. */
    public boolean tap(Marker marker) {
        return markers.contains(marker) && markerClickListener != null && markerClickListener.onMarkerClick(marker);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    // The stand-in has no info windows to click and no dragging, so these listeners never run.
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
    }

    public void setOnInfoWindowLongClickListener(OnInfoWindowLongClickListener listener) {
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
    }

    // The rest is called by Marker, which keeps its info window and its place on this map.
    public void showInfoWindow(Marker marker) {
        // As the SDK does, the adapter is asked for a whole window first, then for its contents.
        if (infoWindowAdapter != null && infoWindowAdapter.getInfoWindow(marker) == null) {
            infoWindowAdapter.getInfoContents(marker);
        }
        infoWindowMarker = marker;
    }

    public void hideInfoWindow(Marker marker) {
        if (infoWindowMarker == marker) infoWindowMarker = null;
    }

    public boolean isInfoWindowShown(Marker marker) {
        return infoWindowMarker == marker;
    }

    public void remove(Marker marker) {
        hideInfoWindow(marker);
        markers.remove(marker);
    }
}
