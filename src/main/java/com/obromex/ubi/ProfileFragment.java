/*
 * Shows the user's saved profile (first name, last name, email and photo) read from the default
 * SharedPreferences, and offers an Edit button that swaps in EditProfileFragment. Views are bound
 * once in onCreateView, but their values are filled by loadProfileData on every onResume, so the
 * screen reflects whatever the edit screen saved before the user came back. The host activity must
 * be a MainActivity, because both lifecycle methods cast to it.
 */
package com.obromex.ubi;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obromex.ubi.utils.AppUtils;
import com.obromex.ubi.utils.MapIconUtils;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.selective.drive.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Locale;

public class ProfileFragment extends Fragment {

    private TextView firstNameView;
    private TextView lastNameView;
    private TextView emailView;
    private CircleImageView profileImageView;

    private SharedPreferences sharedPreferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_settings_view, container, false);
        if(getActivity() != null) {
            ((MainActivity) getActivity()).setTitleText(getString(R.string.title_settings_edit_profile));
        }

        firstNameView = (TextView) view.findViewById(R.id.tv_first_name);
        lastNameView = (TextView) view.findViewById(R.id.tv_last_name);
        emailView = (TextView) view.findViewById(R.id.tvEmail);
        profileImageView = (CircleImageView)view.findViewById(R.id.profile_image);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The placeholder stays until loadProfileData runs in onResume and hands the saved photo
        // value to MapIconUtils.
        profileImageView.setImageResource(R.drawable.person_placeholder);

        Button btnEdit = (Button)view.findViewById(R.id.btnEdit);
        btnEdit.setBackground(AppUtils.createButtonBackground("#00aeef"));
        // If the stored colour is one Color.parseColor cannot read, it throws
        // IllegalArgumentException; that is caught and logged here, so the button keeps the text
        // colour from its layout.
        try {
            btnEdit.setTextColor(Color.parseColor(sharedPreferences.getString("buttons_text_color", "#edf1f9")));
        }catch (Exception ex){
            ex.printStackTrace();
        }
        btnEdit.setOnClickListener(v -> {
            AnalyticsTracker.trackEvent(getActivity(), "Edit button click");
            // The four fade animations cover enter and exit, plus the pair used when the back
            // stack pops. Adding the transaction to the back stack lets back return here, which
            // runs onResume and reloads the values.
            getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out).replace(R.id.content_frame, new EditProfileFragment()).addToBackStack(null).commit();
        });

        return view;
    }

    @Override
    public void onResume() {
        // Runs on every resume, so edits saved by EditProfileFragment show up after returning via
        // back, in the drawer's header too.
        loadProfileData();
        ((MainActivity) getActivity()).showUserName();
        AnalyticsTracker.trackScreenView(getActivity(), "Profile Screen");
        super.onResume();
    }

    private void loadProfileData() {
        firstNameView.setText(sharedPreferences.getString("first_name", ""));
        lastNameView.setText(sharedPreferences.getString("last_name", ""));
        String userEmail = sharedPreferences.getString("email", "");
        // An email with no "@" is treated as all username and lowercased whole.
        if(userEmail.length() > 0) {
            // Only the part before "@" is lowercased
            int indexOfAmp = userEmail.indexOf("@");
            // Without this, indexOf returns -1 and substring(0, -1) would throw; using the length
            // instead makes the username the whole string and the domain empty.
            if(indexOfAmp < 0) {
                indexOfAmp = userEmail.length();
            }
            String username = userEmail.substring(0, indexOfAmp);
            String domain = userEmail.substring(indexOfAmp, userEmail.length());
            emailView.setText(username.toLowerCase(Locale.US).concat(domain));
        }
        else {
            // The email preference defaults to the empty string, so this label shows whenever no
            // email has been stored.
            emailView.setText(getResources().getString(R.string.not_assigned_label));
        }

        String photoUrl = sharedPreferences.getString("photo", "");
        MapIconUtils.loadImageInto(profileImageView,photoUrl);
    }
}
