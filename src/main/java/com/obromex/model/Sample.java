/*
 * Shape carrying a float value and an optional Point2 position, with instances ordered by value.
 */
package com.obromex.model;

public class Sample extends Shape implements Comparable {

    private float value;
    private Point2 position;

    /**
     * The label is the value's string form; for example, 2.5f gives the label "2.5".
     */
    public Sample(float value) {
        super(value + "");
        this.value = value;
    }

    public Sample(String label, float value) {
        super(label);
        this.value = value;
    }

    public float getValue() {
        return value;
    }

    public Point2 getPosition() {
        return position;
    }

    public void setPosition(Point2 position) {
        this.position = position;
    }

    @Override
    public int compareTo(Object another) {
        // Comparing with an object that is not a Sample throws ClassCastException.
        Sample cp = (Sample) another;
        // Returns 1, 0 or -1 from a numeric comparison. 0 means the values are exactly equal, so
        // 0.0f and -0.0f count as equal.
        if (this.value > cp.getValue()) {
            return 1;
        } else if (this.value == cp.getValue()) {
            return 0;
        } else {
            return -1;
        }
    }

}
