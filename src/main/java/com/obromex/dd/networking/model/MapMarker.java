/*
 * Mutable holder for a named map position tagged with a SettingType and one of its states. Fields
 * are set through the full constructor or the setters; the no-argument form leaves every reference
 * null and the id 0.
 */
package com.obromex.dd.networking.model;

import com.google.android.gms.maps.model.LatLng;

public class MapMarker {
    private long id;
    private String name;
    private SettingType type;
    private SettingType.SettingState kind;
    private LatLng position;

    public MapMarker(){

    }

    /**
     * Takes no id; it stays 0 until setId is called.
     */
    public MapMarker(String name, SettingType type, SettingType.SettingState kind, LatLng position) {
        this.name = name;
        this.type = type;
        this.kind = kind;
        this.position = position;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SettingType getType() {
        return type;
    }

    public void setType(SettingType type) {
        this.type = type;
    }

    public SettingType.SettingState getKind() {
        return kind;
    }

    public void setKind(SettingType.SettingState kind) {
        this.kind = kind;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

}
