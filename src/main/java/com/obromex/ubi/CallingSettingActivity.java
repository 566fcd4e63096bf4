/*
 * Lets the user switch an automatic SMS reply on or off and edit its text, and stores both in the
 * default SharedPreferences under "sms_response" and "sms_response_text". onCreate loads the
 * stored values into the toggle and the text field. The toggle shows or hides the text container.
 * Save writes only when five phone and SMS permissions are held, either at once or after the
 * permission result comes back with every request granted. Cancel and back close the screen
 * without writing anything.
 */
package com.obromex.ubi;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obromex.ubi.utils.PermissionUtils;
import com.selective.drive.R;

public class CallingSettingActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    @BindView(R.id.autoTextContainer)
    LinearLayout mAutoTextResponseContainer;
    @BindView(R.id.editAutoText)
    EditText mAutoTextEdit;
    @BindView(R.id.btnToggleCalling)
    ToggleButton mBtnToggleCalling;
    @BindView(R.id.toolbar)
    Toolbar toolbar;

    private SharedPreferences preferences;
    /**
     * The stored reply text, or the driving_sms string when none is stored. It is read only in
     * onCreate, so each time the toggle is switched on it is copied back into the field, replacing
     * any unsaved edits.
     */
    private String responseText;

    /**
     * Links the request made in checkPermissionsAndSave to the result checked in
     * onRequestPermissionsResult.
     */
    private final int permissionRequestCode = 4545;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calling_setting);

        // Binding must come before setupToolbar, because that method uses the bound toolbar field.
        ButterKnife.bind(this);
        setupToolbar();

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final boolean responseOn = preferences.getBoolean("sms_response", false);
        responseText = preferences.getString("sms_response_text", getString(R.string.driving_sms));
        final Button btnSave = (Button) findViewById(R.id.btnSave);
        final Button btnCancel = (Button) findViewById(R.id.btnCancel);

        btnSave.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        // When the reply is off, the field is not filled and the container is not made visible
        // here; both happen only when the toggle is switched on.
        if (responseOn) {
            mAutoTextEdit.setText(responseText);
            mAutoTextResponseContainer.setVisibility(View.VISIBLE);
        }
        // The saved state is set before the listener is attached, so restoring it does not run
        // onCheckedChanged.
        mBtnToggleCalling.setChecked(responseOn);
        mBtnToggleCalling.setOnCheckedChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        switch (buttonView.getId()) {

            case R.id.btnToggleCalling:
                if (isChecked) {
                    mAutoTextEdit.setText(responseText);
                    mAutoTextResponseContainer.setVisibility(View.VISIBLE);
                } else {
                    mAutoTextResponseContainer.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.btnSave:
                checkPermissionsAndSave();
                // If permissions are missing, the activity stays open while the system asks for
                // them, and saving then happens in onRequestPermissionsResult.
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                break;

            case R.id.btnCancel:
                finish();
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                break;

        }
    }

    private void saveSettings() {
        // Both values are committed asynchronously with apply, so finish does not wait for the
        // disk write.
        preferences.edit().putBoolean("sms_response", mBtnToggleCalling.isChecked()).apply();
        preferences.edit().putString("sms_response_text", mAutoTextEdit.getText().toString()).apply();
        finish();
    }

    private void checkPermissionsAndSave() {
        // Saving happens straight away only when all five permissions are already granted;
        // otherwise the same list is requested.
        if (PermissionUtils.hasPermissions(this,
                new String[]{"android.permission.READ_PHONE_STATE", "android.permission.CALL_PHONE",
                "android.permission.SEND_SMS", "android.permission.RECEIVE_SMS", "android.permission.READ_SMS"})) {
            saveSettings();
        } else {
            PermissionUtils.requestPermissions(this, permissionRequestCode,
                    new String[]{"android.permission.READ_PHONE_STATE", "android.permission.CALL_PHONE",
                    "android.permission.SEND_SMS", "android.permission.RECEIVE_SMS", "android.permission.READ_SMS"});
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
    }

    private void setupToolbar() {
        toolbar.setTitle(R.string.text_reply);
        // The menu button in the shared toolbar layout is hidden on this screen.
        toolbar.findViewById(R.id.btnMenu).setVisibility(View.GONE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any denied entry returns without saving and leaves the screen open. An empty
        // grantResults array skips the loop, so saving goes ahead.
        if (requestCode == permissionRequestCode) {
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) return;
            }
            saveSettings();
        }
    }
}
