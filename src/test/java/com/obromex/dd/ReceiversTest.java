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
import android.telephony.SmsManager;

import com.android.internal.telephony.ISms;
import com.obromex.dd.networking.model.TrackingSu441heduler;
import com.obromex.ubi.utils.DateUtils;
import com.obromex.ubi.utils.TrackingScheduler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/** Broadcasts the phone delivers to the receivers of the manifest. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void driverInTrip() throws Exception {
        PhoneState.freshProcess();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("auth_key", "key").putString("deviceType", "smartphone").putLong("id", 4)
                .putBoolean("inTripNow", true).putBoolean("sms_response", true)
                .putString("sms_response_text", "Driving now, I'll call you back.").commit();
    }

    private Intent nextService(Class<?> type) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(type.getName())) return intent;
        }
        throw new AssertionError(type.getSimpleName() + " was not started");
    }

    /** A time of day the given hours from now. */
    private static String time(int hoursFromNow) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.add(Calendar.HOUR_OF_DAY, hoursFromNow);
        return DateUtils.getDateFormat().format(calendar.getTime());
    }

    @Test
    public void bootArmsTheTrackingScheduleAgain() {
        UBIApplication.getDatabase().saveTrackingScheduler(new TrackingSu441heduler(4, true, time(2), time(3),
                "", new ArrayList<>(), "", "schedule"));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        boolean armed = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            armed |= "com.obromex.ubi.TRACKING_SETTINGS_ALARM".equals(intent.getAction());
        }
        assertTrue("the schedule's next switch is armed", armed);
    }

    @Test
    public void scheduleAlarmSwitchesTrackingOff() {
        // tracking runs two to three hours from now: the alarm that stops it now leaves it off
        TrackingScheduler.setScheduler(new TrackingSu441heduler(4, true, time(2), time(3), "", new ArrayList<>(), "", "schedule"));
        app.sendBroadcast(new Intent("com.obromex.ubi.TRACKING_SETTINGS_ALARM")
                .putExtra(TrackingScheduleReceiver.typeExtra, "stop_tracking"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("trackingEnabledByUser", true));
        assertEquals("disabled", prefs.getString("currentTracking", ""));
    }

    @Test
    public void anSmsWhileDrivingGetsTheConfiguredReply() {
        // the phone's SMS service (the sending itself is recorded by Robolectric's SmsManager)
        android.os.Binder binder = new android.os.Binder();
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) java.lang.reflect.Proxy.newProxyInstance(
                ISms.class.getClassLoader(), new Class<?>[]{ISms.class}, (proxy, method, args) ->
                        method.getName().equals("asBinder") ? binder
                                : method.getReturnType() == int.class ? 1 : method.getReturnType() == boolean.class ? false : null));
        String hex = "00040B915155214365F70000621221024300000E5774595E0685E56550FE5DFF01";
        byte[] pdu = new byte[hex.length() / 2];
        for (int i = 0; i < pdu.length; i++) {
            pdu[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        app.sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu}).putExtra("format", "3gpp"), null);
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildService(SendSMSService.class, nextService(SendSMSService.class)).create().startCommand(0, 1);
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("15551234567", sent.getDestinationAddress());
        assertEquals("Driving now, I'll call you back.", sent.getText());
    }

    @Test
    public void airplaneModeEndsTheTrip() {
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("inTripNow", true));
        assertEquals("stop", UBIApplication.getDatabase().getTrackingPoints(10).get(0).event.label);
    }
}
