/*
 * Holds a risk level and three score thresholds as boxed values, so each is null until its setter
 * runs.
 */
package com.obromex.dd.networking.model;

public class ScoreThresholds {

    private Integer id;
    /**
     * Unboxing a threshold that was never set into a float throws NullPointerException.
     */
    private Float lowThreshold;
    private Float midThreshold;
    private Float highThreshold;

    public void setId(Integer id) {
        this.id = id;
    }

    /** The risk level ("value") stored by setId; 1 is the lower-risk level. */
    public Integer getRiskLevel() {
        return id;
    }

    public Float getLowThreshold() {
        return lowThreshold;
    }

    public void setLowThreshold(Float lowThreshold) {
        this.lowThreshold = lowThreshold;
    }

    public Float getMidThreshold() {
        return midThreshold;
    }

    public void setMidThreshold(Float midThreshold) {
        this.midThreshold = midThreshold;
    }

    public Float getHighThreshold() {
        return highThreshold;
    }

    public void setHighThreshold(Float highThreshold) {
        this.highThreshold = highThreshold;
    }
}
