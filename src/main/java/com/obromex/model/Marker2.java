/*
 * Sample with an enabled flag that is fixed at construction and has no setter.
 */
package com.obromex.model;

public class Marker2 extends Sample {

    private boolean enabled = false;

    public Marker2(String label, float value, boolean enabled) {
        super(label, value);
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

}
