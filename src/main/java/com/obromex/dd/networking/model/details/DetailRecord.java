/*
 * Holds four text values for one detail entry. Title and subtitle can only be set through these
 * methods, while value and label can also be read back.
 */
package com.obromex.dd.networking.model.details;

public class DetailRecord {

    String title;
    String subtitle;
    String value;
    String label;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
