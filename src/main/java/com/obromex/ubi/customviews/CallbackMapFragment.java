/*
 * A map fragment that, once its view has been built, calls onViewCreated on its parent fragment if
 * that parent implements OnViewCreatedListener. It does nothing when there is no parent fragment
 * or the parent doesn't implement the interface.
 */
package com.obromex.ubi.customviews;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

public class CallbackMapFragment extends SupportMapFragment {

    public interface OnViewCreatedListener {
        public void onViewCreated();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        Fragment parent = getParentFragment();
        if (parent != null && parent instanceof OnViewCreatedListener) {
            ((OnViewCreatedListener) parent).onViewCreated();
        }

        return view;
    }

}
