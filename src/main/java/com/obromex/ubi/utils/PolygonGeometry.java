/*
 * Tests whether a map point lies inside a polygon by the even-odd rule. A ray is cast from the
 * point toward larger longitude, and the polygon edges it crosses are counted; an odd count means
 * inside. An empty vertex list gives false.
 */
package com.obromex.ubi.utils;

import com.google.android.gms.maps.model.LatLng;
import com.obromex.dd.networking.model.Coords;

import java.util.List;

public class PolygonGeometry {

    public static boolean isPointInPolygon(LatLng tap, List<Coords> vertices) {
        return isInsidePolygon(tap, vertices, true);
    }

    /**
     * With is_geodesic true, as isPointInPolygon passes it, every vertex is used and the last edge
     * wraps back to the first; for example, 4 vertices give edges 0-1, 1-2, 2-3 and 3-0. With
     * false, the last vertex is left out and the wrap goes from the second-to-last vertex back to
     * the first.
     */
    private static boolean isInsidePolygon(LatLng _point, List<Coords> points, boolean is_geodesic) {
        int npol = 0;
        int npolAdj = is_geodesic ? 0 : 1;
        for (int i = 0; i < points.size() - npolAdj; i++) {
            int i2 = (i + 1) >= points.size() - npolAdj ? 0 : (i + 1);

            Coords _pa = points.get(i);
            LatLng pa = new LatLng(_pa.getLatitude(), _pa.getLongitude());

            Coords _pb = points.get(i2);
            LatLng pb = new LatLng(_pb.getLatitude(), _pb.getLongitude());

            if (rayCrossesEdge(_point, pa, pb))
                npol++;
        }

        return npol % 2 == 1;
    }

    private static boolean rayCrossesEdge(LatLng _point, LatLng _pa, LatLng _pb) {
        double pb_lng = _pb.longitude;
        double pb_lat = _pb.latitude;
        double pa_lng = _pa.longitude;
        double pa_lat = _pa.latitude;
        double temp;

        // order the edge so that pa is the lower end by latitude
        if (pa_lat > pb_lat) {
            temp = pa_lng;
            pa_lng = pb_lng;
            pb_lng = temp;

            temp = pa_lat;
            pa_lat = pb_lat;
            pb_lat = temp;
        }

        double point_lng = _point.longitude;
        double point_lat = _point.latitude;
        // All three longitudes shift by 360 together, which leaves their differences unchanged.
        if (point_lng < 0 || pa_lng < 0 || pb_lng < 0) {
            point_lng += 360.0;
            pa_lng += 360.0;
            pb_lng += 360.0;
        }

        // Nudging the point just off a vertex latitude stops a ray through that vertex from being
        // counted on both edges that meet there.
        if (point_lat == pa_lat || point_lat == pb_lat) {
            point_lat += 0.00000001;
        }

        if ((point_lat > pb_lat) ||
                (point_lat < pa_lat) ||
                (point_lng > Math.max(pa_lng, pb_lng))) {
            return false;
        }

        if (point_lng < Math.min(pa_lng, pb_lng)) {
            return true;
        }
        // The point is now inside the edge's latitude span and longitude range, so comparing the
        // slope from pa to the point with the edge's slope decides which side of the edge it lies
        // on; an equal longitude gives an infinite slope.
        double slope1 = (pa_lng != point_lng) ? ((point_lat - pa_lat) / (point_lng - pa_lng)) : Double.POSITIVE_INFINITY;
        double slope2 = (pa_lng != pb_lng) ? ((pb_lat - pa_lat) / (pb_lng - pa_lng)) : Double.POSITIVE_INFINITY;

        return slope1 >= slope2;
    }
}
