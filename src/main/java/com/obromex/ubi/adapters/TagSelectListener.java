/*
 * Callback receiving an int chosen from a tag list, such as a color.
 */
package com.obromex.ubi.adapters;

public interface TagSelectListener {
    public void onTagSelected(int color);
}
