/*
 * Mutable point with float coordinates; the no-argument constructor leaves both x and y at 0.
 */
package com.obromex.model;

public class Point2 {
    private float x;
    private float y;

    public Point2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Point2() {
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }
    
}
