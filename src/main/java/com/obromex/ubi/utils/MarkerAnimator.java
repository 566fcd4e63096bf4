/*
 * Moves a map marker smoothly through a queue of timed points, using one ObjectAnimator per point.
 * addPoint queues the points in time order, and tryStartAnimation starts the chain once a marker
 * is set and more than two points are queued. Each finished step removes its point and starts the
 * next, until the queue empties and stopAnimation resets the state. A step lasts as long as the
 * time gap between consecutive points, divided down when the queue grows long. setMarker must
 * precede tryStartAnimation, and setMap must be called before setZoomLevel whenever a marker is
 * set and no chain runs.
 */
package com.obromex.ubi.utils;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.util.Property;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Date;

public class MarkerAnimator {

    /**
     * Non-synchronized list, use only in sync way
     */
    private final ArrayList<AnimationPoint> points = new ArrayList<>();

    /**
     * Computes the positions between the endpoints of each step; the evaluator in animateNextStep
     * delegates to it.
     */
    private final LatLngInterpolator latLngInterpolator;
    private final Interpolator interpolator = new LinearInterpolator();

    private Marker marker;
    private GoogleMap map;
    /**
     * True while no step chain is running. animateNextStep proceeds only while it is false, and
     * stopAnimation sets it back to true.
     */
    private boolean idle = true;

    private boolean followCamera = false;
    private float zoomLevel = 14f;

    private AnimationStepListener stepListener;

    private ObjectAnimator animator;
    /**
     * Time of the point reached by the last finished step. It is null before the first step, which
     * makes that step last 1000 ms.
     */
    private Date lastPointTime;


    private MarkerAnimator(Marker marker, LatLngInterpolator latLngInterpolator) {
        this.marker = marker;
        this.latLngInterpolator = latLngInterpolator;
    }

    public MarkerAnimator(LatLngInterpolator latLngInterpolator) {
        this(null, latLngInterpolator);
    }

    public void setStepListener(AnimationStepListener stepListener) {
        this.stepListener = stepListener;
    }

    /**
     * Rejects a point older than the last queued one, and any point equal by equals to a queued
     * one. A point with the same time as the last is accepted, and an empty queue accepts any
     * time.
     */
    public void addPoint(AnimationPoint point) {
        int size = points.size();
        if (size > 0) {
            AnimationPoint lastPoint = points.get(size - 1);
            if (point.time.before(lastPoint.time)) {
                Logger.d("POINT NOT ADDED, POINT IS BEFORE LAST POINT IN ANIMATOR", "ANIMATION");
                return;
            }
        }
        if (!points.contains(point)) {
            Logger.d("POINT ADDED, " + point.latLng.toString() + ", datetime: " + point.time.toString() + " points: " + points.size(), "ANIMATION");
            points.add(point);
        } else {
            Logger.d("POINT NOT ADDED, POINT ALREADY EXIST IN ANIMATOR", "ANIMATION");
        }
    }

    /**
     * The stored zoom is also used by follow-camera moves on every frame. While idle with a marker
     * set, the camera animates to the new zoom at once.
     */
    public void setZoomLevel(float zoomLevel) {
        this.zoomLevel = zoomLevel;
        if (idle && marker != null) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), zoomLevel));
        }
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    public void setMap(GoogleMap map) {
        this.map = map;
    }

    public void setFollowCamera(boolean followCamera) {
        this.followCamera = followCamera;
    }

    /**
     * Starts a chain only when idle, with a marker set and at least three queued points. Otherwise
     * it reports speed and heading to the listener with a null time, and moves the marker to
     * latLng only when the queue is empty. Returns true only when a chain starts; while a chain is
     * running it does nothing and returns false.
     */
    public boolean tryStartAnimation(int heading, float speed, LatLng latLng) {
        if (idle) {
            if (marker != null && points.size() > 2) {
                idle = false;
                Logger.d("----------------- START ANIMATION! (more than 2 points) ---", "ANIMATION");
                animateNextStep();
                return true;
            } else {
                Logger.d("Animation not started: marker is not set or less than 2 points", "ANIMATION");
                if (stepListener != null) {
                    stepListener.onAnimationStep(speed, heading, null);
                }
                if (marker != null && points.size() == 0) {
                    marker.setPosition(latLng);
                }
            }
        }
        return false;
    }

    /**
     * Clears the queue and lastPointTime, so the next chain starts with a 1000 ms step.
     */
    public void stopAnimation() {
        Logger.d("----------------- STOP ANIMATION! ---------------", "ANIMATION");
        // Idle before cancel: cancelling calls onAnimationEnd, which then starts no next step.
        idle = true;
        if (animator != null)
            animator.cancel();
        points.clear();
        lastPointTime = null;
    }

    /**
     * Animates the marker toward the head of the queue without removing that point, so the size
     * that durationBetween sees still counts it. An empty queue ends the chain through
     * stopAnimation.
     */
    private void animateNextStep() {
        if (!idle) {
            if (points.size() > 0) {
                AnimationPoint point = points.get(0);
                TypeEvaluator evaluator = new TypeEvaluator<LatLng>() {
                    @Override
                    public LatLng evaluate(float fraction, LatLng startValue, LatLng endValue) {
                        return latLngInterpolator.interpolate(fraction, startValue, endValue);
                    }
                };
                // Property.of resolves Marker's getPosition and setPosition by name, so each frame
                // calls marker.setPosition with the evaluated LatLng.
                Property<Marker, LatLng> property = Property.of(Marker.class, LatLng.class, "position");
                // Only an end value is given, so the animator reads the start from the marker's
                // position when the step starts.
                animator = ObjectAnimator.ofObject(marker, property, evaluator, point.latLng);
                animator.setInterpolator(interpolator);
                long duration = durationBetween(point.time, lastPointTime);
                animator.setDuration(duration);
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        if (stepListener != null) {
                            Logger.d("Step speed: " + point.speed + "; heading: " + point.heading, "ANIMATION");
                            stepListener.onAnimationStep(point.speed, point.heading, point.time);
                        } else {
                            Logger.d("Step listener null", "ANIMATION");
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Recording this time first lets the next step measure its duration from
                        // this point.
                        lastPointTime = point.time;
                        try {
                            points.remove(0);
                        } catch (IndexOutOfBoundsException ex) {
                            stopAnimation();
                            ex.printStackTrace();
                        }
                        // Returns at once when idle, which is how a cancel from stopAnimation ends
                        // the chain; otherwise it starts the step for the next point.
                        animateNextStep(); // recursive call
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        // no-op
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                        // no-op
                    }
                });

                // With followCamera on, the camera jumps to the marker's current position at
                // zoomLevel on every frame, so it tracks the marker without an animation of its
                // own.
                animator.addUpdateListener(animation -> {
                    LatLng latLng1 = (LatLng) animation.getAnimatedValue();

                    if (map != null && followCamera) {
                        CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(latLng1, zoomLevel);
                        map.moveCamera(cu);
                    }
                });
                animator.start();
            } else {
                stopAnimation();
            }
        }
    }

    /**
     * Returns the real gap a − b in ms, divided by 16 above 50 queued points, by 10 above 30 and
     * by 4 above 20. For example, points 4000 ms apart give 1000 ms with 25 queued and 250 ms with
     * 60 queued.
     */
    private long durationBetween(Date a, Date b) {
        if (b == null) {
            return 1000;
        }
        if (points.size() > 50) {
            return (a.getTime() - b.getTime()) / 16;
        } else if (points.size() > 30) {
            return (a.getTime() - b.getTime()) / 10;
        } else if (points.size() > 20) {
            return (a.getTime() - b.getTime()) / 4;
        }
        return (a.getTime() - b.getTime());
    }


    /**
     * Receives each step's speed, heading and time when that step starts, or a null time from
     * tryStartAnimation when no chain starts.
     */
    public interface AnimationStepListener {
        void onAnimationStep(float speed, int heading, Date datetime);
    }

}
