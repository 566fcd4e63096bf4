/*
 * Onboarding page explaining that push notifications are needed. It shows a styled instruction
 * text and a frame animation, and its OK button moves the host WelcomeActivity to its next page.
 * The animation is started in onResume and stopped in onPause.
 */
package com.obromex.ubi;

import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obromex.ubi.customviews.CustomTypefaceSpan;
import com.obromex.ubi.utils.StyledFormatter;
import com.selective.drive.R;

public class WelcomePushNotificationFragment extends Fragment {
    private ImageView animationImage;

    public WelcomePushNotificationFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_welcome_push_notification, container, false);
        animationImage = (ImageView) v.findViewById(R.id.imgAnimation);

        TextView enableTextView = (TextView) v.findViewById(R.id.enable);
        Typeface font = Typeface.createFromAsset(getResources().getAssets(), getString(R.string.font_file_medium));
        CustomTypefaceSpan clickSpan = new CustomTypefaceSpan(font);

        // StyledFormatter combines the heading and instruction strings with a span that uses the
        // medium font loaded from assets.
        enableTextView.setText(StyledFormatter.formatWithClickSpan(
                getString(R.string.push_notifications),
                getString(R.string.Welcome_need_push_notifications_instruction),
                clickSpan));

        Button buttonOk = (Button) v.findViewById(R.id.btnOk);
        buttonOk.setOnClickListener(view -> {
            // Does nothing when the fragment is no longer attached to an activity.
            if (getActivity() != null) {
                ((WelcomeActivity) getActivity()).nextPage();
            }});
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The image's background must be an AnimationDrawable, or this cast fails.
        AnimationDrawable frameAnimation =
                (AnimationDrawable) animationImage.getBackground();
        frameAnimation.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        AnimationDrawable frameAnimation =
                (AnimationDrawable) animationImage.getBackground();
        frameAnimation.stop();
    }
}
