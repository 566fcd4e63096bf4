/*
 * Keeps a PubNub subscription to the channel named by the channel_name preference and merges each
 * pushed message into the stored Vehicle with the same vehicle_id. onCreate builds the client from
 * string resources and an auth-key preference, onStartCommand subscribes and onDestroy
 * unsubscribes; the subscribed flag keeps the listener from being added twice. A message is
 * applied only when its updated_at is later than the stored one, then saved, and a
 * com.obromex.updateVehicles broadcast follows each message handled without a JSONException.
 */
package com.obromex.dd;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.obromex.dd.networking.JsonPayload;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.ubi.database.UbiDatabase;
import com.obromex.ubi.utils.DateUtils;
import com.obromex.ubi.utils.Logger;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;
import com.selective.drive.R;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class VehicleStatusService extends Service {

    private boolean subscribed;
    private PubNub pubNub;
    /**
     * Counts error resubscriptions over this service instance's lifetime; nothing here resets it.
     */
    private int retryCount;
    private final SubscribeCallback subscribeCallback = new SubscribeCallback() {
        @Override
        public void status(PubNub pubNub, PNStatus pnStatus) {
            if (pnStatus.isError()) {
                // Removed before resubscribing because subscribe() adds the listener again.
                VehicleStatusService.this.pubNub.removeListener(subscribeCallback);
                VehicleStatusService.this.pubNub.unsubscribeAll();
                // The subscription is gone, so subscribe() may run again
                subscribed = false;

                // Resubscribe a limited number of times after an error
                if (retryCount <= 5) {
                    // retryCount is tested before it grows, so counts 0 through 5 allow six
                    // resubscriptions before errors are only logged.
                    subscribe();
                    retryCount++;
                } else {
                    Logger.logError("SUBSCRIBE : ERROR on channel " + pnStatus.getAffectedChannels().toString() + " : " + pnStatus.getErrorData().toString(), "PUBNUB");
                }
            }
        }

        @Override
        public void message(PubNub pubNub, PNMessageResult pnMessageResult) {
            try {
                Logger.logDebug(pnMessageResult.getMessage().toString());
                UbiDatabase dbHelper = UBIApplication.getDatabase();

                JSONObject json = new JSONObject(pnMessageResult.getMessage().toString());

                Calendar pushVehicleUpdated = Calendar.getInstance();
                // Year 0 gives a far-past date: a push with no or an unparseable updated_at is
                // older than any stored date that parses, so its fields are not applied.
                pushVehicleUpdated.set(Calendar.YEAR, 0);

                if (json.has("updated_at")) {
                    try {
                        pushVehicleUpdated.setTime(DateUtils.getFormatter().parse(DateUtils.normalize(json.getString("updated_at"))));
                    } catch (ParseException e) {
                        System.out.println("Can't parse push updated_at field :" + DateUtils.normalize(json.getString("updated_at")));
                        e.printStackTrace();
                    }
                }

                // optLong yields 0 when vehicle_id is absent.
                Vehicle vehicle = dbHelper.getVehicle(json.optLong("vehicle_id"));

                if (vehicle != null) {
                    Calendar modelVehicleUpdated = Calendar.getInstance();
                    try {
                        modelVehicleUpdated.setTime(DateUtils.getFormatter().parse(vehicle.getUpdatedAt()));

                    } catch (ParseException e) {
                        System.out.println("Can't parse db vehicle updated_at field :" + vehicle.getUpdatedAt());
                        // An unparseable stored date becomes far-past, so a push with a valid date
                        // is applied.
                        modelVehicleUpdated.set(Calendar.YEAR, 0);
                        e.printStackTrace();
                    }

                    // Only apply the push if it is newer than the stored vehicle state
                    if (modelVehicleUpdated.before(pushVehicleUpdated)) {
                        if (json.has("location")) {
                            // location holds nested JSON as a string; its parse error is caught
                            // here so the remaining fields still apply.
                            String stringLocation = json.getString("location");

                            try {
                                JSONObject location = new JsonPayload(stringLocation);
                                if (location.has("location_date")) {
                                    vehicle.setLocationDate(DateUtils.normalize(location.optString("location_date")));
                                }
                                if (location.has("latitude")) {
                                    vehicle.setLatitude(location.optDouble("latitude"));
                                }
                                if (location.has("longitude")) {
                                    vehicle.setLongitude(location.optDouble("longitude"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        if (json.has("device_status")) {
                            vehicle.setDeviceStatus(json.getString("device_status"));
                        }

                        if (json.has("updated_at")) {
                            vehicle.setUpdatedAt(DateUtils.normalize(json.getString("updated_at")));
                        }

                        if (json.has("device_unplugged")) {
                            vehicle.setUnplugged(DateUtils.normalize(json.getString("device_unplugged")));
                        } else {
                            // An absent device_unplugged clears any earlier value.
                            vehicle.setUnplugged("");
                        }

                        // in_trip also marks the vehicle logged in with no logout time; any other
                        // status clears only the in-trip flag.
                        if (vehicle.getEffectiveDeviceStatus().equals("in_trip")) {
                            vehicle.setInTripFlag(true);
                            vehicle.setLoggedIn(true);
                            vehicle.setLogoutAt("");
                            vehicle.updateInTrip(vehicle.getLocationDate());
                        }
                        else vehicle.setInTripFlag(false);

                        dbHelper.saveVehicle(vehicle);
                    }
                }

                // Sent whether or not the vehicle was found or updated; the id extra is added only
                // when it was found.
                Intent i = new Intent("com.obromex.updateVehicles");
                if (vehicle != null) i.putExtra("id", vehicle.getVehicleId());
                sendBroadcast(i);

            } catch (JSONException e) {
                // A JSON error ends handling without a broadcast.
                Log.e("MODUS_LOG", e.getMessage());
            }
        }

        @Override
        public void presence(PubNub pubNub, PNPresenceEventResult pnPresenceEventResult) {
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // The auth key preference is read only here, when the client is built.
        PNConfiguration pnConfiguration = new PNConfiguration()
                .setPublishKey(getString(R.string.pubnub_public_key))
                .setSubscribeKey(getString(R.string.pubnub_subscribe_key))
                .setAuthKey(UBIApplication.getPreferences().getString("driving_status_auth_key", ""));

        pubNub = new PubNub(pnConfiguration);
    }

    private void subscribe() {
        if (!subscribed) {
            subscribed = true;
            pubNub.addListener(subscribeCallback);
            pubNub.subscribe()
                    .channels(Collections.singletonList(UBIApplication.getPreferences().getString("channel_name", "")))
                    .execute();
        }
    }

    @Override
    public void onDestroy() {
        if (pubNub != null) {
            pubNub.removeListener(subscribeCallback);
            pubNub.unsubscribeAll();
            subscribed = false;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        subscribe();
        // START_STICKY asks Android to recreate the service after it is killed, and the new
        // instance subscribes again in onStartCommand.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients start the service instead.
        return null;
    }

}
