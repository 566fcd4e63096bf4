/*
 * Sends the system's power-connected and power-disconnected broadcasts through the test
 * application and checks the chargerConnected preference after each, idling the main looper so the
 * receiver has run.
 */
package com.obromex.dd;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The system's power broadcasts reach the manifest's receiver, which keeps the charger state for the device check. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChargerConnectionReceiverTest {

    @Test
    public void chargerStateFollowsThePowerBroadcasts() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        // The default is false here and true below, so each assertion passes only if the receiver
        // actually wrote the value.
        assertTrue(prefs.getBoolean("chargerConnected", false));

        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("chargerConnected", true));
    }
}
