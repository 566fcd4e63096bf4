package com.obromex.ubi.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.obromex.dd.networking.model.Coords;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Which boundary a tap on the geofence map selects. */
public class PolygonGeometryTest {

    // An L-shaped boundary west of Greenwich: the square 0..2 x -2..0 without its north-east quarter.
    private final List<Coords> shape = Arrays.asList(new Coords(0, -2), new Coords(2, -2), new Coords(2, -1),
            new Coords(1, -1), new Coords(1, 0), new Coords(0, 0));

    @Test
    public void pointsInsideTheShapeAreIn() {
        // (0.5, -0.5) lies in the south-east quarter and (1.5, -1.5) in the north-west; both are
        // inside the L.
        assertTrue(PolygonGeometry.isPointInPolygon(new LatLng(0.5, -0.5), shape));
        assertTrue(PolygonGeometry.isPointInPolygon(new LatLng(1.5, -1.5), shape));
    }

    @Test
    public void theNotchAndPointsAroundAreOut() {
        // (1.5, -0.5) lies in the cut-out quarter; the other two are west and south of the square.
        assertFalse(PolygonGeometry.isPointInPolygon(new LatLng(1.5, -0.5), shape));
        assertFalse(PolygonGeometry.isPointInPolygon(new LatLng(0.5, -2.5), shape));
        assertFalse(PolygonGeometry.isPointInPolygon(new LatLng(-0.5, -1), shape));
    }

    @Test
    public void aRayThroughAVertexCountsOnce() {
        // the eastward ray from (1, -1.5) passes the corner (1, -1) of the notch
        assertTrue(PolygonGeometry.isPointInPolygon(new LatLng(1, -1.5), shape));
    }

    @Test
    public void noBoundaryHoldsNothing() {
        // An empty boundary gives false rather than an error.
        assertFalse(PolygonGeometry.isPointInPolygon(new LatLng(0, 0), Collections.emptyList()));
    }
}
