package com.obromex.dd;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.obromex.dd.tracking.LocationTracker;

/**
 * Records phone calls taken during a trip as trip events: "phone_call_start" when a call goes
 * off hook, "phone_call_end" when the phone is idle again. The last call state ("action" extra)
 * is kept in "call_state", so an idle state with no call before records nothing.
 */
public class CallSaverService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String state = intent != null ? intent.getStringExtra("action") : null;
        if (state != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // With nothing stored, the previous state counts as idle, so the first off-hook
            // reading can start a call.
            String previous = prefs.getString("call_state", TelephonyManager.EXTRA_STATE_IDLE);
            // Saved before the trip check, so a state seen outside a trip still counts as the
            // previous state next time.
            prefs.edit().putString("call_state", state).apply();
            boolean inTrip = prefs.getBoolean("inTripNow", false);
            // Comparing with the previous state keeps a repeated off-hook intent from recording a
            // second start.
            if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK) && !previous.equals(state) && inTrip) {
                LocationTracker.getInstance(this).recordEvent("phone_call_start");
            } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)
                    && previous.equals(TelephonyManager.EXTRA_STATE_OFFHOOK) && inTrip) {
                LocationTracker.getInstance(this).recordEvent("phone_call_end");
            }
        }
        // Stops only if no newer start request has arrived since.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
