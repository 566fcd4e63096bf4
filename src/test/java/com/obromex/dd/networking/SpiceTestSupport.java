package com.obromex.dd.networking;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stubs.backend.Backend;

/**
 * The host's part for tests that run the app's requests: starts the stand-in backend and points
 * the app's server preference at it, lets RoboSpice bind its NetworkingService (Robolectric does
 * not create bound services itself) and runs a request to its end on the main looper.
 */
public final class SpiceTestSupport {

    /** The NetworkingServices and SpiceManagers made for the running test. */
    private static final List<NetworkingService> services = new ArrayList<>();
    /**
     * Entries pile up across tests until stopAll clears them, so it has to run between tests that
     * share the JVM.
     */
    private static final List<SpiceManager> managers = new ArrayList<>();

    private SpiceTestSupport() {
    }

    /**
     * Ends the requests of an earlier test: its SpiceManagers stop and its NetworkingServices are
     * destroyed, which drops their queued requests and pending retries.
     */
    public static void stopAll() {
        // Managers stop before their services are destroyed. Managers that were never started or
        // are already stopped are skipped.
        for (SpiceManager manager : managers) {
            if (manager.isStarted()) manager.shouldStop();
        }
        // Clearing the lists keeps a second stopAll from stopping or destroying the same objects
        // again.
        managers.clear();
        for (NetworkingService service : services) {
            service.onDestroy();
        }
        services.clear();
    }

    /** Starts the backend (fresh state) and stores "tenant.example:port" as the server the user typed. */
    public static int startBackend() throws Exception {
        // Stopping first gives every test a freshly seeded backend, even when an earlier test left
        // one running.
        Backend.stop();
        int port = Backend.start();
        // commit() writes synchronously, so the server preference is in place before any request
        // built afterwards reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("url", "tenant.example:" + port).commit();
        return port;
    }

    /**
     * Creates NetworkingService and hands it to every later bindService for it, as Android does
     * (call it before starting activities that start their SpiceManager).
     */
    public static void bindNetworkingService() {
        Application app = RuntimeEnvironment.getApplication();
        // Each call creates a new service and replaces the binding for NetworkingService. Every
        // instance is kept so stopAll destroys each one.
        NetworkingService service = Robolectric.setupService(NetworkingService.class);
        services.add(service);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NetworkingService.class),
                service.onBind(new Intent(app, NetworkingService.class)));
    }

    /** A started SpiceManager whose service binding reaches a created NetworkingService. */
    public static SpiceManager startSpiceManager(Context context) {
        // The binding must be registered before start(), because starting the manager binds to the
        // service.
        bindNetworkingService();
        SpiceManager spiceManager = new SpiceManager(NetworkingService.class);
        spiceManager.start(context);
        managers.add(spiceManager);
        return spiceManager;
    }

    /** Executes the request as the app does and returns its result, or throws its failure. */
    public static <T> T execute(SpiceManager spiceManager, SpiceRequest<T> request) throws Exception {
        // outcome[1] marks the end: a SpiceException on failure, Boolean.TRUE on success. A
        // success with a null result therefore still counts as ended.
        final Object[] outcome = new Object[2];
        spiceManager.execute(request, new RequestListener<T>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                outcome[1] = e;
            }

            @Override
            public void onRequestSuccess(T result) {
                outcome[0] = result;
                outcome[1] = Boolean.TRUE;
            }
        });
        // The deadline is 60 s of wall-clock time, since the request runs on the service's own
        // thread and not on the looper.
        long end = System.currentTimeMillis() + 60000;
        while (outcome[1] == null && System.currentTimeMillis() < end) {
            // RoboSpice delivers listener callbacks on the main thread, so the main looper has to
            // be idled for them to arrive. The 5 ms sleep lets the worker thread make progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        if (outcome[1] instanceof SpiceException) throw (SpiceException) outcome[1];
        if (outcome[1] == null) throw new AssertionError("the request did not end");
        @SuppressWarnings("unchecked") T result = (T) outcome[0];
        return result;
    }

    /**
     * Lets the JVM's HttpURLConnection send PATCH, as Android's does (the JVM accepts only a fixed
     * list of methods; TRACE, which the app never sends, gives its place).
     */
    public static void allowPatch() throws Exception {
        // This writes into the JVM's static array of allowed methods. The change lasts for the
        // rest of the JVM and affects every later test in it.
        Field methods = java.net.HttpURLConnection.class.getDeclaredField("methods");
        methods.setAccessible(true);
        String[] names = (String[]) methods.get(null);
        names[names.length - 1] = "PATCH";
    }
}
