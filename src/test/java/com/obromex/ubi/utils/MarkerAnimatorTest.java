/*
 * Checks that a marker animation stopped right after it starts leaves the marker where it began. A
 * marker is given four target points, the animation is started and then stopped at once, and the
 * main looper is run so that any queued frames get their chance to run.
 */
package com.obromex.ubi.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Overlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/** The car marker on a vehicle's live map moves through the reported points until it is stopped. */
@RunWith(RobolectricTestRunner.class)
public class MarkerAnimatorTest {

    @Test
    public void aStoppedMarkerMovesNoFurther() {
        // The owner's callbacks do nothing, so the marker can be built without a live map.
        Marker marker = new Marker(new Overlay.Owner() {
            @Override
            public void onOverlayChanged() {
            }

            @Override
            public void onOverlayRemoved(Overlay overlay) {
            }
        }, new MarkerOptions().position(new LatLng(37.70, -122.40)));
        MarkerAnimator animator = new MarkerAnimator(new LatLngInterpolator.LinearLatLngInterpolator());
        animator.setMarker(marker);
        long now = System.currentTimeMillis();
        // Each point lies 0.01 degrees further north and 5 seconds later than the last, so i=4
        // gives 37.74 at now plus 20000 ms.
        for (int i = 1; i <= 4; i++) {
            animator.addPoint(new AnimationPoint(new LatLng(37.70 + i * 0.01, -122.40), new Date(now + i * 5000), 10, 0));
        }
        // The start must succeed, or the stop below would prove nothing.
        assertTrue(animator.tryStartAnimation(0, 10, null));

        animator.stopAnimation();
        // Ten seconds of main-looper time covers any queued frames, yet the marker must still sit
        // at its start.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(new LatLng(37.70, -122.40), marker.getPosition());
    }
}
