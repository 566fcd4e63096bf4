/*
 * Single-method callback that receives a checked state as a boolean.
 */
package com.obromex.ubi.adapters.holders;

public interface CheckListener {
    void onCheckChanged(boolean isChecked);
}
