/*
 * Final welcome page: it plays a frame animation from an image's background while the fragment is
 * resumed and stops it on pause, and its button asks WelcomeActivity to move to the next page.
 */
package com.obromex.ubi;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.selective.drive.R;

public class WelcomeSetupCompleteFragment extends Fragment {

    private ImageView animationImageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_welcome_setup_complete, container, false);
        animationImageView = (ImageView) root.findViewById(R.id.imgAnimation);
        ((Button) root.findViewById(R.id.btnEnterApp)).setOnClickListener(v -> ((WelcomeActivity)getActivity()).nextPage());
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AnimationDrawable) animationImageView.getBackground()).start();
    }

    @Override
    public void onPause() {
        // The image's background must be an AnimationDrawable, or the casts here and in onResume
        // throw ClassCastException.
        super.onPause();
        ((AnimationDrawable) animationImageView.getBackground()).stop();
    }
}
