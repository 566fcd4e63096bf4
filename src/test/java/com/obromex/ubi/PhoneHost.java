package com.obromex.ubi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of a phone, for the start runner and the tests: starts the launcher activity of
 * the manifest (Robolectric has made the manifest's Application), runs the main looper in step
 * with real time, starts the activities the app asks for and stops the ones it leaves, and lets a
 * user type and tap by view id name. It also reads the screen's texts and draws it into a PNG.
 */
public class PhoneHost {
    /**
     * Android's own TabHost on the phone (name it in {@code @Config(shadows = ...)}): Robolectric's
     * ShadowTabHost hangs each tab's indicator on the TabHost instead of its TabWidget, so the tabs
     * would lie over the screen.
     */
    @org.robolectric.annotation.Implements(android.widget.TabHost.class)
    public static class RealTabHost extends org.robolectric.shadows.ShadowViewGroup {
    }

    /** Android's own TabSpec, whose indicator the real TabHost asks for. */
    @org.robolectric.annotation.Implements(android.widget.TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    private final Application app = RuntimeEnvironment.getApplication();

    {
        // As on a phone: view animations run while drawn (Robolectric's own runner never ends an endless
        // one, such as the sign-in screen's progress rotation, so setup() would not return), and a spinner
        // tells its listener only of a changed selection (account creation's country spinner re-selects).
        org.robolectric.shadows.ShadowView.setUseRealViewAnimations(true);
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    private final java.util.Set<ActivityController<? extends Activity>> stopped = new java.util.HashSet<>();
    private Activity current;
    private Bitmap screen;

    /**
     * Starts the stand-in backend on the port; while another run on this machine holds the port,
     * waits for it (up to two minutes).
     */
    public static int startBackend(int port) throws InterruptedException {
        for (int i = 0; ; i++) {
            try {
                return stubs.backend.Backend.start(port);
            } catch (IllegalStateException busy) {
                if (i == 120) throw busy;
                Thread.sleep(1000);
            }
        }
    }

    /**
     * Starts the launcher activity the manifest names, in a fresh process (no singletons left by
     * an earlier run), with NetworkingService bound for RoboSpice as Android would bind it, on a
     * phone whose Bluetooth is on (as its location and Wi-Fi are in Robolectric).
     */
    public Activity launch() throws Exception {
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        com.obromex.dd.PhoneState.freshProcess();
        com.obromex.dd.networking.SpiceTestSupport.bindNetworkingService();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        return start(main.setClassName(app.getPackageName(), info.activityInfo.name));
    }

    @SuppressWarnings("unchecked")
    private Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (current != null) {
            stop(current);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        current = controller.get();
        return current;
    }

    private void stop(Activity activity) {
        for (ActivityController<? extends Activity> controller : started) {
            if (controller.get() == activity && !stopped.contains(controller)) {
                controller.pause().stop();
                stopped.add(controller);
            }
        }
    }

    /**
     * Runs the phone for about the given time: the main looper with the clock moving as real time
     * does, new activities started, finished ones destroyed (the one below comes back). Returns
     * the activity on top, or null when none is left.
     */
    public Activity run(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            draw();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
                allowPermissions();
                next = null;
            }
            if (next != null && next.getComponent() == null) {
                ResolveInfo info = app.getPackageManager().resolveActivity(next, 0);
                if (info != null && info.activityInfo.packageName.equals(app.getPackageName())) {
                    next.setClassName(app.getPackageName(), info.activityInfo.name);
                } else {
                    System.out.println("phone: an app outside this one would open " + next);
                    next = null;
                }
            }
            if (next != null) {
                start(next);
            }
            for (ActivityController<? extends Activity> controller : new ArrayList<>(started)) {
                if (controller.get().isFinishing()) {
                    if (!stopped.remove(controller)) {
                        controller.pause().stop();
                    }
                    controller.destroy();
                    started.remove(controller);
                    if (controller.get() == current) {
                        current = null;
                    }
                }
            }
            if (current == null) {
                if (started.isEmpty()) return null;
                ActivityController<? extends Activity> below = started.get(started.size() - 1);
                stopped.remove(below);
                current = below.restart().resume().get();
            }
        }
        return current;
    }

    /** The phone asks the user for the permissions the activity requests; the user allows them. */
    private void allowPermissions() {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(current).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        current.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
    }

    /** Runs until the current activity is of the given class (or the time is up). */
    public Activity runUntil(String activityClass, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && (current == null || !current.getClass().getSimpleName().equals(activityClass))) {
            run(100);
        }
        return current;
    }

    public Activity current() {
        return current;
    }

    /** The view of that id name on the screen (of a pager's pages, the one shown), else any. */
    public View view(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        for (View view : onScreen(current.getWindow().getDecorView())) {
            if (view.getId() == id) return view;
        }
        return current.findViewById(id);
    }

    /**
     * The views on the screen, in screen order: shown, not fully transparent and, scrolled as
     * drawn, inside their parents.
     */
    private static List<View> onScreen(View decor) {
        List<View> views = new ArrayList<>();
        addOnScreen(decor, new android.graphics.Rect(0, 0, decor.getWidth(), decor.getHeight()), 0, 0, views);
        return views;
    }

    private static void addOnScreen(View view, android.graphics.Rect clip, int x, int y, List<View> views) {
        android.graphics.Rect bounds = new android.graphics.Rect(x, y, x + view.getWidth(), y + view.getHeight());
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() <= 0 || !bounds.intersect(clip)) return;
        views.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);
            addOnScreen(child, bounds, x + child.getLeft() - view.getScrollX() + (int) child.getTranslationX(),
                    y + child.getTop() - view.getScrollY() + (int) child.getTranslationY(), views);
        }
    }

    public void type(String idName, String text) {
        ((TextView) view(idName)).setText(text);
    }

    public void tap(String idName) {
        view(idName).performClick();
    }

    /** The texts of the text views on the screen, in screen order. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View view : onScreen(current.getWindow().getDecorView())) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }

    /**
     * Draws the screen as the phone does on each frame (views that scroll, such as pagers, move
     * on while they are drawn).
     */
    private Bitmap draw() {
        if (current == null) return null;
        View decor = current.getWindow().getDecorView();
        if (decor.getWidth() == 0 || decor.getHeight() == 0) return null;
        if (screen == null || screen.getWidth() != decor.getWidth() || screen.getHeight() != decor.getHeight()) {
            screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        }
        screen.eraseColor(0);
        decor.draw(new Canvas(screen));
        return screen;
    }

    /** Draws the screen into a PNG file. */
    public void screenshot(String file) throws Exception {
        Bitmap bitmap = draw();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
