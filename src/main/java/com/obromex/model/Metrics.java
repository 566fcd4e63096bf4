/*
 * Holds count, scale, level and offset. Only level has a setter; count, scale and offset stay at
 * zero because nothing here assigns them.
 */
package com.obromex.model;

public class Metrics {

    private int count;
    private float scale;
    private int level;
    private float offset;

    public int getCount() {
        return count;
    }

    public float getScale() {
        return scale;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public float getOffset() {
        return offset;
    }
}
