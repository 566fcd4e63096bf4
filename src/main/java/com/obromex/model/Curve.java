/*
 * Holds one drawable curve: its samples in insertion order, a layer number, a line width and an
 * android.graphics.Path that starts out empty.
 */
package com.obromex.model;

import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

public class Curve {
    
    /**
     * getSamples returns this live list, so changes made through it change the curve itself.
     */
    private List<Sample> samples = new ArrayList<>();
    private int layer;
    private Path path = new Path();
    private float width;

    public void addSample(Sample sample) {
        this.samples.add(sample);
    }

    public List<Sample> getSamples() {
        return samples;
    }

    public void setLayer(int layer) {
        this.layer = layer;
    }

    public int getLayer() {
        return layer;
    }

    public Path getPath() {
        return path;
    }

    /**
     * Replaces the whole path object rather than adding to the existing one.
     */
    public void setPath(Path path) {
        this.path = path;
    }

    public float getWidth() {
        return this.width;
    }

    public void setWidth(float width) {
        this.width = width;
    }
    
}
