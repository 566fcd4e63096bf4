/*
 * Base type for drawable items: a label set at construction, plus a flag, an index, float bounds
 * and an integer clip rectangle. Both constructors are package-private, so only classes in this
 * package can subclass it. locked starts false and has no setter, and clip can be set but has no
 * getter here.
 */
package com.obromex.model;

import android.graphics.Rect;
import android.graphics.RectF;

public abstract class Shape {

    private String label;
    private boolean flagged;
    private int index;
    private RectF bounds;
    private Rect clip;
    private boolean locked = false;

    Shape(String label) {
        this.label = label;
    }

    Shape() {
    }

    public String getLabel() {
        return label;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public RectF getBounds() {
        return bounds;
    }

    public void setBounds(RectF bounds) {
        this.bounds = bounds;
    }

    public void setClip(Rect clip) {
        this.clip = clip;
    }

    public boolean isLocked() {
        return locked;
    }

}
