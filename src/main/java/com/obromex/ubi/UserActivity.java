/*
 * Hosts UserManagementFragment in the content frame with the up button shown. Contacts picked in
 * ContactSelectFragment are forwarded to a CreateEditUserFragment if one is present.
 */
package com.obromex.ubi;

import android.os.Bundle;

import com.obromex.ubi.utils.AnalyticsTracker;
import com.selective.drive.R;

/**
 * Activity class extending base {@link com.obromex.ubi.MainActivity} class.
 * @see com.obromex.ubi.MainActivity
 */
public class UserActivity extends MainActivity implements ContactSelectFragment.ContactSelectCallback {

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle state) {
		setContentView(R.layout.activity_settings);
		super.onCreate(state);

		setTitleText(getString(R.string.title_system_users));
        
        setUpButtonVisible(true);

		UserManagementFragment settingsFragment = UserManagementFragment.newInstance();
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, settingsFragment).commit();
	}

	@Override
	public void onResume() {
		super.onResume();

        // Marks the USER_MANAGEMENT drawer entry each time the screen resumes.
        setSelectedMenuItem(DrawerItem.USER_MANAGEMENT);
        
        AnalyticsTracker.trackScreenView(this, "Arrival Destination Screen");
	}

    @Override
    public void onContactSelected(ContactSelectFragment.Contact contact) {
        // The edit fragment is looked up by tag at call time. When none is found, the selected
        // contact is dropped.
        CreateEditUserFragment createEditUserFragment = (CreateEditUserFragment) getSupportFragmentManager().findFragmentByTag(CreateEditUserFragment.TAG);
        if (createEditUserFragment != null) {
            createEditUserFragment.onContactSelected(contact);
        }
    }
}
