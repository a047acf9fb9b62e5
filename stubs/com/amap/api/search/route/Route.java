// Stand-in for the AMap search SDK's Route: calculateRoute gives one straight leg from the start
// to the end point, its length the haversine distance in metres. Any mode is treated alike.
package com.amap.api.search.route;

import android.content.Context;

import com.amap.api.search.core.AMapException;
import com.amap.api.search.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

public class Route {
    public static class FromAndTo {
        public LatLonPoint mFrom;
        public LatLonPoint mTo;

        public FromAndTo(LatLonPoint from, LatLonPoint to) {
            mFrom = from;
            mTo = to;
        }
    }

    /** One leg of a route. */
    public static class Segment {
        private final LatLonPoint[] shapes;
        private final int length;

        Segment(LatLonPoint from, LatLonPoint to) {
            shapes = new LatLonPoint[] { from, to };
            // Unlike the SDK's road route, this is the rounded great-circle distance on a 6371 km
            // sphere; for example, one degree of latitude gives 111195 m.
            length = (int) Math.round(haversine(from, to));
        }

        public LatLonPoint[] getShapes() { return shapes.clone(); }
        /** Metres. */
        public int getLength() { return length; }
    }

    private final List<Segment> steps = new ArrayList<Segment>();

    private Route() { }

    public static List<Route> calculateRoute(Context context, FromAndTo fromAndTo, int mode) throws AMapException {
        if (fromAndTo == null || fromAndTo.mFrom == null || fromAndTo.mTo == null) {
            throw new AMapException("start or end point missing");
        }
        Route route = new Route();
        route.steps.add(new Segment(fromAndTo.mFrom, fromAndTo.mTo));
        List<Route> result = new ArrayList<Route>();
        result.add(route);
        return result;
    }

    public int getStepCount() { return steps.size(); }

    public Segment getStep(int index) { return steps.get(index); }

    static double haversine(LatLonPoint a, LatLonPoint b) {
        double r = 6371000.0;
        double dLat = Math.toRadians(b.getLatitude() - a.getLatitude());
        double dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a.getLatitude()))
                * Math.cos(Math.toRadians(b.getLatitude())) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * r * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }
}
