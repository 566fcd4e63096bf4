/*
 * Drives AddDeviceActivity under Robolectric against the backend that SpiceTestSupport starts. It
 * checks codes added by scan or by typing, the refusal of a code already in the list, the saved
 * order, and refusals of a registered device and of a non-device code. setUp signs the owner in
 * through a real LoginRequest and commits the credentials to default preferences before any
 * activity is built. waitFor covers results that are not yet there right after a click.
 */
package com.obromex.ubi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.obromex.dd.networking.SpiceTestSupport;
import com.obromex.dd.networking.request.LoginRequest;
import com.obromex.dd.networking.responses.LoginSpecResult;
import com.selective.drive.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import stubs.backend.Backend;

/** An owner adds OBD devices by their code (scanned or typed) and orders them; other codes are refused. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceFlowTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // The backend and the bound networking service must be up before the login request below
        // can be executed.
        SpiceTestSupport.startBackend();
        SpiceTestSupport.bindNetworkingService();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        LoginSpecResult login = (LoginSpecResult) SpiceTestSupport.execute(SpiceTestSupport.startSpiceManager(RuntimeEnvironment.getApplication()),
                new LoginRequest("owner@tenant.example", "owner-pass-1", "android", "test"));
        // Stores the login's auth key with the owner role and account 1. commit writes
        // synchronously, so the values are in place before any activity is built.
        prefs.edit().putString("auth_key", login.getLoginSpec().getAuthKey()).putString("role", "owner").putLong("account_id", 1).commit();
        // Granted up front, so a camera permission check passes when Scan is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        Backend.stop();
    }

    /**
     * Polls the condition for up to 20 s of wall time. Each round runs 50 ms of main-looper tasks
     * and then sleeps 10 ms of real time so work on other threads can progress. It throws
     * AssertionError once the deadline passes.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** Taps Scan, lets the scanner read the given code and hands its answer back to the screen. */
    private static void scan(AddDeviceActivity activity, String code) {
        activity.findViewById(R.id.btn_scan_qr_code).performClick();
        // This is the request the screen started for a result. Its intent is reused both to build
        // the decoder and to route the answer back.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DecoderActivity.class.getName(), request.intent.getComponent().getClassName());
        DecoderActivity decoder = Robolectric.buildActivity(DecoderActivity.class, request.intent).create().get();
        // Feeds the decoder a QR result whose text is the code, with no raw bytes or points.
        decoder.barcodeResult(new BarcodeResult(new Result(code, null, null, BarcodeFormat.QR_CODE), null));
        assertTrue(decoder.isFinishing());
        // Delivers the decoder's result code and intent to the screen as the answer to that
        // request.
        shadowOf(activity).receiveResult(request.intent, shadowOf(decoder).getResultCode(), shadowOf(decoder).getResultIntent());
    }

    @Test
    public void ownerAddsDevicesAndTheOrderIsRecorded() throws Exception {
        AddDeviceActivity activity = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        EditText imei = activity.findViewById(R.id.et_qr_imei);
        assertFalse(activity.findViewById(R.id.btn_save).isEnabled());

        scan(activity, "353234098765432");
        assertEquals("353234098765432", imei.getText().toString());
        activity.findViewById(R.id.btn_add).performClick();
        imei.setText("353234098765440");
        activity.findViewById(R.id.btn_add).performClick();
        // Repeats the code just added, so this Add is refused with the not-unique toast and the
        // list stays at two entries.
        imei.setText("353234098765440");
        activity.findViewById(R.id.btn_add).performClick();
        assertEquals(activity.getString(R.string.addDevice_not_unique_imei_toast), ShadowToast.getTextOfLatestToast());
        RecyclerView list = activity.findViewById(R.id.rv_devices_list);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_devices_list_layout).getVisibility());

        // The wait is needed because the order reaches the backend store only after the screen's
        // request completes.
        activity.findViewById(R.id.btn_save).performClick();
        waitFor(() -> !Backend.store().all("orders").isEmpty());
        JSONObject order = Backend.store().all("orders").get(0);
        // Items keep the order in which codes were added, so the scanned code comes first, under
        // device.meid.
        assertEquals("353234098765432", order.getJSONArray("order_items").getJSONObject(0).getJSONObject("device").getString("meid"));
        assertEquals(2, order.getJSONArray("order_items").length());
        // Once the order is placed, the screen starts another activity and finishes itself.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aDeviceAlreadyRegisteredIsMarkedAndNotOrdered() throws Exception {
        AddDeviceActivity activity = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_qr_imei)).setText("A1000049B2C101");
        activity.findViewById(R.id.btn_add).performClick();
        // The backend already has this code registered, so the save is answered with the duplicate
        // toast instead of an order.
        activity.findViewById(R.id.btn_save).performClick();
        waitFor(() -> activity.getString(R.string.add_device_failure_duplicate_meids).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Backend.store().all("orders").isEmpty());
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_content).getVisibility());
    }

    @Test
    public void aCodeThatIsNoDeviceCodeIsRefused() {
        AddDeviceActivity activity = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        // The scanned text is a web link, not a device code: Add refuses it with the invalid
        // toast, so the list stays empty and no order is placed.
        scan(activity, "https://tenant.example/welcome?ref=flyer");
        activity.findViewById(R.id.btn_add).performClick();
        assertEquals(activity.getString(R.string.addDevice_invalid_imei_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.rv_devices_list)).getAdapter().getItemCount());
        assertTrue(Backend.store().all("orders").isEmpty());
    }
}
