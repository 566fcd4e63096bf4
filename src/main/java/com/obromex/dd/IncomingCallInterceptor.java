/*
 * While "sms_response" is enabled and a trip is active ("inTripNow" or "deviceInTrip"), ends each
 * incoming call once it starts ringing. It then starts SendSMSService with the caller's number.
 * The call is ended through the hidden getITelephony method, reached by reflection. If any step
 * fails, the exception is printed and the remaining steps, including the SMS service start, are
 * skipped.
 */
package com.obromex.dd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;

public class IncomingCallInterceptor extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        Bundle bundle = intent.getExtras();

        // Calls without a caller number are passed on as "nonum", so SendSMSService receives that
        // text rather than null.
        String phoneNumber = bundle.getString("incoming_number");
        if (phoneNumber == null) {
            phoneNumber = "nonum";
        }
        if (prefs.getBoolean("sms_response", false)
                && (prefs.getBoolean("inTripNow", false) || prefs.getBoolean(
                "deviceInTrip", false))) {
            Log.d("CELL CALL", "something");
            String state = bundle.getString("state");

            // Only the ringing state is handled; offhook and idle broadcasts for the same call
            // fall through.
            if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {

                TelephonyManager telephonyService = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                try {
                    // End the ringing call through the hidden ITelephony interface
                    Class<?> clazz = Class.forName(telephonyService.getClass().getName());
                    // getDeclaredMethod searches only the runtime class itself, not its
                    // superclasses, so that class must declare getITelephony directly.
                    Method method = clazz
                            .getDeclaredMethod("getITelephony");
                    method.setAccessible(true);
                    ITelephony telephony = (ITelephony) method
                            .invoke(telephonyService);
                    Log.d("INCOMING", phoneNumber);
                    telephony.endCall();
                    Log.d("HANG UP", phoneNumber);
                    Intent smsService = new Intent(context, SendSMSService.class);
                    smsService.putExtra("phone_number", phoneNumber);
                    context.startService(smsService);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }
}
