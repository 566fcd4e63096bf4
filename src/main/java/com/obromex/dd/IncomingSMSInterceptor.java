/*
 * While "sms_response" is enabled and a trip is active, handles each incoming SMS broadcast. It
 * rebuilds the message from its PDUs, writes it to the SMS content provider as an unread inbox
 * message, starts SendSMSService with the sender's number, and aborts the broadcast. Other
 * actions, or the setting being off, leave the broadcast untouched.
 */
package com.obromex.dd;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;

public class IncomingSMSInterceptor extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String intentAction = intent.getAction();
        // intercepts sms
        Log.d("CELL SMS", "something");
        if (intentAction.equals("android.provider.Telephony.SMS_RECEIVED")) {
            if (prefs.getBoolean("sms_response", false)
                    && (prefs.getBoolean("inTripNow", false) || prefs.getBoolean("deviceInTrip", false))) {
                Log.d("CELL", "sms received");
                final Bundle bundle = intent.getExtras();
                // A long message arrives as several PDUs; the "pdus" extra holds the raw bytes of
                // each part in order.
                final Object[] pdusObj = (Object[]) bundle.get("pdus");

                if (pdusObj == null || pdusObj.length == 0) {
                    return;
                }
                final SmsMessage[] messages = new SmsMessage[pdusObj.length];
                StringBuilder b2 = new StringBuilder();
                // Bodies are joined in PDU order to rebuild the full text of a multipart message.
                for (int i = 0; i < pdusObj.length; i++) {
                    messages[i] = SmsMessage.createFromPdu(
                            (byte[]) pdusObj[i]);
                    b2.append(messages[i].getMessageBody());
                }
                // Sender and timestamp are taken from the first part only.
                String origin = messages[0].getOriginatingAddress();
                Long timestamp = messages[0].getTimestampMillis();
                String mess = b2.toString();
                ContentValues values = new ContentValues();
                values.put(Telephony.Sms.ADDRESS, origin);
                // DATE is stored as the string form of the millisecond timestamp.
                values.put(Telephony.Sms.DATE, timestamp.toString());
                values.put(Telephony.Sms.READ, 0);
                values.put(Telephony.Sms.STATUS, Telephony.Sms.STATUS_NONE);
                values.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_INBOX);
                values.put(Telephony.Sms.BODY, mess);
                // This insert runs before abortBroadcast, so the message is written to the SMS
                // store even though receivers of lower priority will not get the broadcast.
                context.getContentResolver().insert(
                        Uri.parse("content://sms"), values);
                Intent intent2 = new Intent(context, SendSMSService.class);
                intent2.putExtra("phone_number", origin);
                context.startService(intent2);
                // abortBroadcast only works on an ordered broadcast; it stops delivery to
                // receivers of lower priority.
                abortBroadcast();
            }
        }
    }

}
