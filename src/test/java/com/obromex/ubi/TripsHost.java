package com.obromex.ubi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obromex.dd.networking.SpiceTestSupport;
import com.obromex.dd.networking.request.FetchTripsRequest;
import com.selective.drive.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part for part E's screen tests: the stand-in backend on a free port, the server
 * check and sign-in the app does, the screens the app starts, and the main looper run in step
 * with real time (frames come as the clock moves, as on a phone).
 */
class TripsHost {
    final Application app = RuntimeEnvironment.getApplication();

    /** Starts the backend, runs the app's server check and signs in on the sign-in screen. */
    void signIn(String user, String password) throws Exception {
        ShadowChoreographer.setPaused(true);
        int port = SpiceTestSupport.startBackend();
        SpiceTestSupport.bindNetworkingService();
        SpiceTestSupport.execute(SpiceTestSupport.startSpiceManager(app), new FetchTripsRequest("tenant.example:" + port));
        Activity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((TextView) signIn.findViewById(R.id.username)).setText(user);
        ((TextView) signIn.findViewById(R.id.password)).setText(password);
        signIn.findViewById(R.id.btnSignIn).performClick();
        for (int i = 0; i < 400 && shadowOf(app).getNextStartedActivity() == null; i++) run(50);
    }

    /** The vehicle screen the app opens for the signed-in driver (or from the fleet list), at a tab. */
    DriverActivity vehicle(long vehicleId, String tab) throws Exception {
        DriverActivity activity = Robolectric.buildActivity(DriverActivity.class,
                new Intent(app, DriverActivity.class).putExtra("_id", vehicleId)).setup().get();
        run(1500);
        ((android.widget.TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tab);
        run(5000);
        return activity;
    }

    /** Starts the activity the app asked for last. */
    <T extends Activity> T next(Class<T> type) throws Exception {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + ", got " + intent);
        }
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        run(5000);
        return activity;
    }

    long pref(String key) {
        return PreferenceManager.getDefaultSharedPreferences(app).getLong(key, 0);
    }

    static void run(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The texts of the visible text views under the view, in screen order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** What the map stand-in holds (markers, polylines...) of the screen's map field. */
    static List<?> overlays(Object owner, String mapField) throws Exception {
        Object map = field(owner, mapField);
        java.lang.reflect.Method overlays = map.getClass().getDeclaredMethod("getOverlays");
        overlays.setAccessible(true);
        return (List<?>) overlays.invoke(map);
    }

    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
