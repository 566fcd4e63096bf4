package com.obromex.ubi.adapters.base;

import android.support.v4.view.w;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Row holder for the given item view; subclasses bind and release their content through the given
 * holder object.
 */
public abstract class AbstractRowHolder extends RecyclerView.ViewHolder {

    public abstract void bind(w holder);
    public abstract void unbind(w holder);

    public void onShown() {
        // can be overridden if needed
    }

    public void onHidden() {
        // can be overridden if needed
    }

    protected AbstractRowHolder(View itemView) {
        super(itemView);
    }

}
