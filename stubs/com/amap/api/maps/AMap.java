// Stand-in for the AMap map SDK's AMap (the map controller): a renderer that only remembers what
// the app gives it (markers, polylines, camera, listeners) and calls the app's listeners back.
// Besides the calls the app makes, it offers getters and perform* triggers for tests.
package com.amap.api.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
        void onCameraChangeFinish(CameraPosition position);
    }
    public interface OnMapClickListener { void onMapClick(LatLng point); }
    public interface OnMapLongClickListener { void onMapLongClick(LatLng point); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }
    public interface OnMapScreenShotListener { void onMapScreenShot(Bitmap bitmap); }
    /** The app only ever passes null. */
    public interface CancelableCallback { }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection = new Projection();
    private CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10f, 0f, 0f);
    private ViewGroup host;
    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraChangeListener cameraListener;
    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnMarkerClickListener markerClickListener;
    private Marker infoMarker;
    private View infoView;

    AMap(ViewGroup host) { this.host = host; }

    void setHost(ViewGroup host) { this.host = host; }

    public UiSettings getUiSettings() { return uiSettings; }

    public Projection getProjection() { return projection; }

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(this, options);
        markers.add(m);
        return m;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline p = new Polyline(this, options);
        polylines.add(p);
        return p;
    }

    public void moveCamera(CameraUpdate update) {
        final CameraPosition pos = update.apply(camera);
        camera = pos;
        main.post(() -> {
            if (cameraListener != null) {
                cameraListener.onCameraChange(pos);
                cameraListener.onCameraChangeFinish(pos);
            }
        });
    }

    public void animateCamera(CameraUpdate update, long durationMs, CancelableCallback callback) {
        final CameraPosition pos = update.apply(camera);
        camera = pos;
        main.post(() -> { if (cameraListener != null) cameraListener.onCameraChange(pos); });
        main.postDelayed(() -> { if (cameraListener != null) cameraListener.onCameraChangeFinish(pos); },
                Math.max(0, durationMs));
    }

    public void clear() {
        closeInfoWindow(infoMarker);
        markers.clear();
        polylines.clear();
    }

    /** Hands a bitmap drawn from the map's view to the listener, on the main looper. */
    public void getMapScreenShot(final OnMapScreenShotListener listener) {
        main.post(() -> {
            int w = host == null ? 0 : host.getWidth(), h = host == null ? 0 : host.getHeight();
            Bitmap bmp = Bitmap.createBitmap(Math.max(1, w), Math.max(1, h), Bitmap.Config.ARGB_8888);
            if (host != null && w > 0 && h > 0) host.draw(new Canvas(bmp));
            if (listener != null) listener.onMapScreenShot(bmp);
        });
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }
    public void setOnCameraChangeListener(OnCameraChangeListener l) { cameraListener = l; }
    public void setOnMapClickListener(OnMapClickListener l) { mapClickListener = l; }
    public void setOnMapLongClickListener(OnMapLongClickListener l) { mapLongClickListener = l; }
    public void setOnMarkerClickListener(OnMarkerClickListener l) { markerClickListener = l; }

    // ---- what the stand-in keeps, for tests and for Marker/Polyline ----

    public CameraPosition getCameraPosition() { return camera; }
    /** The live list of markers on the map. */
    public List<Marker> getMapScreenMarkers() { return markers; }
    /** The live list of polylines on the map. */
    public List<Polyline> getPolylines() { return polylines; }
    public InfoWindowAdapter getInfoWindowAdapter() { return infoWindowAdapter; }
    /** The view the adapter gave for the open info window, or null. */
    public View getInfoWindowView() { return infoView; }
    public Marker getInfoWindowMarker() { return infoMarker; }

    /** Called by Marker.showInfoWindow(): asks the adapter for the view and puts it on the map. */
    public void openInfoWindow(Marker marker) {
        closeInfoWindow(infoMarker);
        View v = null;
        if (infoWindowAdapter != null) {
            v = infoWindowAdapter.getInfoWindow(marker);
            if (v == null) v = infoWindowAdapter.getInfoContents(marker);
        }
        infoMarker = marker;
        infoView = v;
        if (v != null && host != null && v.getParent() == null) host.addView(v);
    }

    /** Called by Marker.hideInfoWindow()/remove(). */
    public void closeInfoWindow(Marker marker) {
        if (marker == null || marker != infoMarker) return;
        if (infoView != null && infoView.getParent() == host && host != null) host.removeView(infoView);
        infoMarker = null;
        infoView = null;
    }

    /** A tap on the map, as a user would do it. */
    public void performMapClick(LatLng point) {
        if (mapClickListener != null) mapClickListener.onMapClick(point);
    }

    public void performMapLongClick(LatLng point) {
        if (mapLongClickListener != null) mapLongClickListener.onMapLongClick(point);
    }

    /** A tap on a marker: the listener first; unless it returns true, the info window opens. */
    public boolean performMarkerClick(Marker marker) {
        boolean consumed = markerClickListener != null && markerClickListener.onMarkerClick(marker);
        if (!consumed) marker.showInfoWindow();
        return consumed;
    }
}
