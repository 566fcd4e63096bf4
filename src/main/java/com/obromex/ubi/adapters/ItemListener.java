/*
 * Callback for a click on an item or a change of its checked state.
 */
package com.obromex.ubi.adapters;

public interface ItemListener<T> {
    void onItemClick(T item);
    void onItemToggle(T item, boolean checked);
}
