/*
 * Sends an automatic SMS reply to the number in the start intent, using the reply text saved in
 * preferences or a default string resource. Each start strips the number to digits. It skips the
 * send when the number is empty, or when both number and text equal the last ones this service
 * instance sent. Otherwise it sends the text as one or several parts and writes a copy into the
 * SMS provider. A receiver registered for each send turns the sent result into app broadcasts for
 * failures and stops the service three seconds later.
 */
package com.obromex.dd;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.SmsManager;

import com.obromex.ubi.utils.AppUtils;
import com.selective.drive.R;

import java.util.ArrayList;

public class SendSMSService extends Service {

    /**
     * Number and text of the last send, kept only while this service instance lives; they let a
     * repeated start with the same reply be dropped.
     */
    private String lastPhoneNumber;
    private String lastMessage;

    private SmsStatusReceiver smsStatusReceiver;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String smsPhoneNumber = intent.getStringExtra("phone_number");
        String smsResponse = UBIApplication.getPreferences().getString("sms_response_text", getString(R.string.driving_sms));
        // Keeps the digits only, e.g. "+1 (555) 123-4567" becomes "15551234567".
        smsPhoneNumber = smsPhoneNumber.replaceAll("[^0-9]", "");

        // Duplicate rule: a second start for 15551234567 with unchanged reply text returns here
        // without sending, while a changed text or number sends again.
        if(smsPhoneNumber == null || smsPhoneNumber.equals("") || (smsPhoneNumber.equals(lastPhoneNumber) & smsResponse.equals(lastMessage)))
            return Service.START_NOT_STICKY;

        lastPhoneNumber = smsPhoneNumber;
        lastMessage = smsResponse;

        SmsManager smsManager = SmsManager.getDefault();

        smsStatusReceiver = new SmsStatusReceiver();
        // Registered before the send so the sent-status broadcast for the first part is not
        // missed.
        registerReceiver(smsStatusReceiver, new IntentFilter("android.telephony.SmsManager.STATUS_ON_ICC_SENT"));

        PendingIntent sentPI = PendingIntent.getBroadcast(this, 1, new Intent("android.telephony.SmsManager.STATUS_ON_ICC_SENT"), 0);
        // divideMessage splits text longer than one SMS. Every part reports its status through the
        // same PendingIntent, so the receiver may run once per part.
        ArrayList<String> multiSMSInfo = smsManager.divideMessage(smsResponse);
        try{
            if(multiSMSInfo.size() > 1){
                smsManager.sendMultipartTextMessage(smsPhoneNumber, null, multiSMSInfo, repeatIntents(sentPI, multiSMSInfo.size()), null);
            }else {
                smsManager.sendTextMessage(smsPhoneNumber, null, smsResponse, sentPI, null);
            }
        } catch (Exception e) {
            // A throw from SmsManager is reported as this broadcast, and the copy below is still
            // written to the provider.
            sendBroadcast(new Intent("sms_reply_crashed_null_pointer"));
        }

        ContentValues values = new ContentValues();
        values.put("address", smsPhoneNumber);
        values.put("read", 0);
        values.put("status", -1);
        values.put("type", 2); // sent message
        values.put("body", smsResponse);

        // Stores the reply in the SMS provider as unread with type 2, so it shows as a sent
        // message whether or not sending succeeded.
        getContentResolver().insert(Uri.parse("content://sms"), values);

        return Service.START_NOT_STICKY;
    }

    private ArrayList<PendingIntent> repeatIntents(PendingIntent intent, int length){

        ArrayList<PendingIntent> result = new ArrayList<>();

        for (int i = 0; i < length; i++) {
            result.add(intent);
        }

        return result;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Maps the sent result code to an app broadcast; RESULT_OK and any unlisted code send none.
     */
    class SmsStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (getResultCode())
            {
                case Activity.RESULT_OK:
                    break;
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    context.sendBroadcast(new Intent("sms_reply_failed_generic"));
                    break;
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    context.sendBroadcast(new Intent("sms_reply_failed_no_service"));
                    break;
                case SmsManager.RESULT_ERROR_NULL_PDU:
                    context.sendBroadcast(new Intent("sms_reply_failed_null_pdu"));
                    break;
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    context.sendBroadcast(new Intent("sms_reply_failed_radio_off"));
                    break;
            }
            AppUtils.logIntentExtras(intent, "SMS send intent");
            // Each status broadcast schedules a stop 3000 ms later on the main thread. The null
            // check keeps later runs, such as one per multipart part, from unregistering twice.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        stopSelf();
                        if(smsStatusReceiver != null) {
                            unregisterReceiver(smsStatusReceiver);
                            smsStatusReceiver = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 3000);
        }
    }

}
