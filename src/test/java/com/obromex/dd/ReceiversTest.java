/*
 * Robolectric tests that deliver system and app broadcasts to the app's receivers and check what
 * those receivers change in preferences, alarms, sent SMS and the backend's stored trips. After a
 * boot, the saved tracking schedule is armed again as an alarm. A stop_tracking schedule alarm
 * switches tracking off in preferences. While a trip runs, an incoming SMS gets the auto-reply
 * text chosen in settings, and airplane mode finishes the trip on the server. Every test shares
 * the default preferences through the prefs field, and tearDown stops the backend after each one.
 */
package com.obromex.dd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.SmsManager;

import com.android.internal.telephony.ISms;
import com.obromex.dd.networking.model.TrackingSchedule;
import com.obromex.dd.tracking.TripTrackingTest;
import com.obromex.ubi.PhoneHost;
import com.obromex.ubi.utils.DateUtils;
import com.obromex.ubi.utils.TrackingScheduler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import stubs.backend.Backend;

/** Broadcasts the phone delivers to the receivers of the manifest. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReceiversTest {
    /**
     * The application the broadcasts are sent through; its default preferences (next line) are
     * where the receivers read and write keys such as auth_key, trackingEnabledByUser and
     * currentTracking.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @After
    public void tearDown() {
        // Stops the backend a test may have started, so its stored trips and users do not carry
        // into the next test.
        Backend.stop();
    }

    /** A signed-in smartphone driver, for the alarms' rules. */
    private void signedInDriver() {
        // commit() writes at once rather than in the background, so the values are in place before
        // the broadcast is sent; the id 4 is the same number passed first to each TrackingSchedule
        // below.
        prefs.edit().putString("auth_key", "key").putString("deviceType", "smartphone").putLong("id", 4).commit();
    }

    /** A time of day the given hours from now. */
    private static String time(int hoursFromNow) {
        // UTC is used so that the times do not depend on the machine's zone.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Adding to HOUR_OF_DAY rolls over into the next day: at 23:00 UTC, time(2) gives 01:00 of
        // the next day.
        calendar.add(Calendar.HOUR_OF_DAY, hoursFromNow);
        return DateUtils.getDateFormat().format(calendar.getTime());
    }

    @Test
    public void bootArmsTheTrackingScheduleAgain() {
        signedInDriver();
        // Saved through the database rather than TrackingScheduler, so the boot receiver can only
        // arm the alarm by reading the schedule back from storage; tracking is due two to three
        // hours from now.
        UBIApplication.getDatabase().saveTrackingScheduler(new TrackingSchedule(4, true, time(2), time(3),
                "", new ArrayList<>(), "", "schedule"));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is handled on the main looper, which Robolectric only runs when asked;
        // idle() runs it and any work it posts before the alarms are read.
        shadowOf(Looper.getMainLooper()).idle();
        boolean armed = false;
        // Each scheduled alarm's PendingIntent is opened to read its saved intent; the |= makes
        // the test pass if any one alarm carries the schedule action, whatever the number or order
        // of alarms.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            armed |= "com.obromex.ubi.TRACKING_SETTINGS_ALARM".equals(intent.getAction());
        }
        assertTrue("the schedule's next switch is armed", armed);
    }

    @Test
    public void scheduleAlarmSwitchesTrackingOff() {
        signedInDriver();
        // tracking runs two to three hours from now: the alarm that stops it now leaves it off
        TrackingScheduler.setScheduler(new TrackingSchedule(4, true, time(2), time(3), "", new ArrayList<>(), "", "schedule"));
        // The type extra selects what the alarm does; stop_tracking is the one that ends a
        // tracking window.
        app.sendBroadcast(new Intent("com.obromex.ubi.TRACKING_SETTINGS_ALARM")
                .putExtra(TrackingScheduleReceiver.typeExtra, "stop_tracking"));
        shadowOf(Looper.getMainLooper()).idle();
        // The defaults are chosen so that a missing key fails: true for the flag, an empty string
        // for the state.
        assertFalse(prefs.getBoolean("trackingEnabledByUser", true));
        assertEquals("disabled", prefs.getString("currentTracking", ""));
    }

    @Test
    public void whileDrivingAnSmsGetsTheReplySetInSettingsAndAirplaneModeEndsTheTrip() throws Exception {
        // Signs in through the UI, then walks main menu, App settings and calling settings to turn
        // the auto-reply on with the text checked later.
        PhoneHost phone = PhoneHost.signedIn("casey@tenant.example", "casey-pass-4");
        phone.tap("main_menu_button");
        phone.run(500);
        phone.tapText("App settings");
        phone.runUntil("SettingsIssuesActivity", 5000);
        phone.tap("llCallingSettings");
        phone.runUntil("CallingSettingActivity", 5000);
        phone.tap("btnToggleCalling");
        phone.type("editAutoText", "Driving now, I'll call you back.");
        phone.tap("btnSave");    // the user allows the phone and SMS permissions it asks for
        phone.runUntil("SettingsIssuesActivity", 5000);
        // Starts a trip, so the SMS and airplane-mode broadcasts arrive while driving.
        TripTrackingTest.driveOff(phone);

        // the phone's SMS service (the sending itself is recorded by Robolectric's SmsManager)
        android.os.Binder binder = new android.os.Binder();
        // Registers a proxy ISms under "isms" so SmsManager finds a service to call; asBinder
        // returns a real Binder, methods returning int give 1, boolean methods give false and all
        // others give null.
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) java.lang.reflect.Proxy.newProxyInstance(
                ISms.class.getClassLoader(), new Class<?>[]{ISms.class}, (proxy, method, args) ->
                        method.getName().equals("asBinder") ? binder
                                : method.getReturnType() == int.class ? 1 : method.getReturnType() == boolean.class ? false : null));
        String hex = "00040B915155214365F70000621221024300000E5774595E0685E56550FE5DFF01";
        // Two hex characters make one byte, so the array is half the string's length; "FF" parses
        // to 255 and the cast turns it into -1.
        byte[] pdu = new byte[hex.length() / 2];
        for (int i = 0; i < pdu.length; i++) {
            pdu[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // Sent ordered, as the platform delivers SMS_RECEIVED; the PDU goes in the "pdus" array
        // and "format" tells the platform to parse it as 3GPP.
        app.sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu}).putExtra("format", "3gpp"), null);
        phone.run(500);
        // The reply is read from what Robolectric's SmsManager recorded, not from any network.
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("15551234567", sent.getDestinationAddress());
        assertEquals("Driving now, I'll call you back.", sent.getText());

        // the stand-in server stays reachable here, so the trip's stop reaches it at once
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
        // await polls the condition; trip() fetches the stored trip again on each poll, so a
        // status written later is seen.
        PhoneState.await(() -> "finished".equals(trip().optString("trip_status")));
        JSONArray points = trip().getJSONArray("points");
        // The trip's last point must be the stop event that airplane mode caused.
        assertEquals("stop", points.getJSONObject(points.length() - 1).getString("event"));
    }

    /** Casey's latest trip on the server. */
    private static JSONObject trip() {
        // All trips stored for vehicle 102, in the store's order; the last one is taken as the
        // latest, and an empty list would throw here.
        List<JSONObject> trips = Backend.store().where("trips", "vehicle_id", 102);
        return trips.get(trips.size() - 1);
    }
}
