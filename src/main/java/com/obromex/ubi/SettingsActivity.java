/*
 * Hosts the profile screen. On creation it places a ProfileFragment in the content frame, and on
 * each resume it marks the profile drawer entry. It also passes permission results on to any
 * fragment that implements PermissionAwareFragment.
 */
package com.obromex.ubi;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.selective.drive.R;

import java.util.List;

public class SettingsActivity extends MainActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_settings);
        super.onCreate(savedInstanceState);
        setTitleText(getString(R.string.MENU_PROFILE));
        ProfileFragment fragment = new ProfileFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        setSelectedMenuItem(MainActivity.DrawerItem.PROFILE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The list is checked for null before looping. Only fragments that implement
        // PermissionAwareFragment receive the forwarded result.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof PermissionAwareFragment)
                    fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }

        }

    }
}
