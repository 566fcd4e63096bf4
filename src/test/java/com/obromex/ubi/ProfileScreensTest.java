package com.obromex.ubi;

import static com.obromex.ubi.FleetTestSupport.viewWithText;
import static com.obromex.ubi.FleetTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;

import com.selective.drive.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import stubs.backend.Backend;

/** The signed-in user's profile: shown, edited, saved on the server and shown again. */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest {

    private SettingsActivity activity;

    @Before
    public void setUp() throws Exception {
        FleetTestSupport.signIn("driver@tenant.example", "driver-pass-3");
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // once this returns.
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The profile loads asynchronously; tapping edit before the name shows would act on a
        // screen that is still empty.
        waitFor(() -> viewWithText(activity, "Dalton") != null);
    }

    @After
    public void tearDown() {
        FleetTestSupport.tearDown();
    }

    @Test
    public void userPicksAProfilePhotoFromTheGallery() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A real 320 x 240 PNG in the app's cache directory, so the URI handed back as the
        // gallery's result points at a file that can be decoded.
        File picture = new File(activity.getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        activity.findViewById(R.id.btnEdit).performClick();
        waitFor(() -> activity.findViewById(R.id.profile_image) != null && activity.findViewById(R.id.et_email) != null);
        activity.findViewById(R.id.profile_image).performClick();
        // The tap on the image starts the picker for a result; the recorded intent carries the
        // request code that receiveResult needs to route the answer back to the activity.
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        // The file URI stands in for the photo the user picked, and it is returned with RESULT_OK.
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // the picked photo is shown as a 160 x 160 thumbnail
        waitFor(() -> ((ImageView) activity.findViewById(R.id.profile_image)).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.profile_image)).getDrawable()).getBitmap().getWidth() == 160);

        activity.findViewById(R.id.btn_update).performClick();
        // A non-empty photo field on user 3 shows that the upload reached the server.
        waitFor(() -> !Backend.store().find("users", 3).optString("photo").isEmpty());
    }

    @Test
    public void userEditsTheProfile() throws Exception {
        assertTrue(viewWithText(activity, "driver@tenant.example") != null);
        activity.findViewById(R.id.btnEdit).performClick();
        // the update button shows once the user's record is loaded
        waitFor(() -> activity.findViewById(R.id.et_last_name) != null
                && activity.findViewById(R.id.btn_update).getVisibility() == android.view.View.VISIBLE);
        ((EditText) activity.findViewById(R.id.et_first_name)).setText("");
        activity.findViewById(R.id.btn_update).performClick();
        // With an empty first name, update shows this error toast instead of saving.
        assertEquals(activity.getString(R.string.addDevice_error_first_name), ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.et_first_name)).setText("Drew");
        ((EditText) activity.findViewById(R.id.et_last_name)).setText("Dawson");
        activity.findViewById(R.id.btn_update).performClick();
        // The save goes through a request, so the test polls the store rather than checking it at
        // once.
        waitFor(() -> "Dawson".equals(Backend.store().find("users", 3).optString("last_name")));
        // The phone number was never edited, and it must come through the update unchanged.
        assertEquals("+14155550113", Backend.store().find("users", 3).optString("phone_number"));
        // back on the profile, which shows what was saved
        waitFor(() -> viewWithText(activity, "Dawson") != null && activity.findViewById(R.id.btnEdit) != null);
    }
}
