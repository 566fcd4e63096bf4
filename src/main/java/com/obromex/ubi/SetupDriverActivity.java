/*
 * Hosts the driver-invite list fragment for one device type, which it reads from the launching
 * intent's "DEVICE_TYPE" extra and passes on in the fragment's arguments. Contact selections and
 * permission results that reach the activity are forwarded to that fragment, found by tag or by
 * type.
 */
package com.obromex.ubi;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.obromex.ubi.utils.AnalyticsTracker;
import com.selective.drive.R;

import java.util.List;

public class SetupDriverActivity extends MainActivity implements ContactSelectFragment.ContactSelectCallback{

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.activity_settings);
        super.onCreate(savedInstanceState);

        setUpButtonVisible(true);

        setTitleText(getResources().getString(R.string.invite_drivers));

        Bundle args = new Bundle();
        args.putSerializable("DEVICE_TYPE", getIntent().getStringExtra("DEVICE_TYPE"));

        SetupDriverListFragment fragment = SetupDriverListFragment.newInstance();
        fragment.setArguments(args);

        // The tag "AssignVehicleDriverFragment" is the key onContactSelected uses to find this
        // fragment again, so the two strings must stay identical.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment,  "AssignVehicleDriverFragment")
                .commit();
    }

    @Override
    public void onResume() {
        AnalyticsTracker.trackScreenView(this, "Invite Drivers Screen");
        super.onResume();
    }

    @Override
    public void onContactSelected(ContactSelectFragment.Contact contact) {
        SetupDriverListFragment setupDriverListFragment = (SetupDriverListFragment)getSupportFragmentManager().findFragmentByTag("AssignVehicleDriverFragment");
        // If the fragment is not attached under that tag, the selected contact is dropped.
        if(setupDriverListFragment != null) {
            setupDriverListFragment.onContactSelected(contact);
        }
    }

    @Override
    public void navigateUp() {
        onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null && fragments.size() > 0) {
            for(Fragment fragment: fragments){
                // Only request code 112 is forwarded, and only to SetupDriverListFragment
                // instances; super is not called, so other results go nowhere.
                if (fragment instanceof SetupDriverListFragment && requestCode == 112) {
                    fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
        }
    }
}
