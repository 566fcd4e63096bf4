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
     * Android's own TabHost on the phone (robolectric.properties names it for every test): Robolectric's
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
    /** Who started an activity for a result, and with which request code. */
    private final java.util.Map<ActivityController<? extends Activity>, Object[]> resultTo = new java.util.HashMap<>();
    /** The app's running services, by class name. */
    private final java.util.Map<String, org.robolectric.android.controller.ServiceController<? extends android.app.Service>> services =
            new java.util.LinkedHashMap<>();
    private int startId;
    private Activity current;
    private Bitmap screen;

    /** The phone of the running test; the next test ends its process first (see closeLast). */
    private static PhoneHost last;

    /**
     * Starts the stand-in backend on the port; while another run on this machine holds the port,
     * waits for it (up to two minutes).
     */
    public static int startBackend(int port) throws Exception {
        stubs.backend.Backend.stop();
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
        // the permissions Android grants when it installs the app (normal ones), and Android's
        // HttpURLConnection, which sends PATCH
        shadowOf(app).grantPermissions(INSTALL_TIME_PERMISSIONS);
        com.obromex.dd.networking.SpiceTestSupport.allowPatch();
        // the public folders (Download...) lie inside the external storage, as on a phone
        org.robolectric.shadows.ShadowEnvironment.setExternalStoragePublicDirectory(
                android.os.Environment.getExternalStorageDirectory().toPath());
        com.obromex.dd.networking.SpiceTestSupport.bindNetworkingService();
        com.obromex.dd.PhoneState.numberFormatsIn(java.util.Locale.getDefault());
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        return start(main.setClassName(app.getPackageName(), info.activityInfo.name));
    }

    /** The manifest's permissions of protection level normal. */
    private static final String[] INSTALL_TIME_PERMISSIONS = {"android.permission.INTERNET",
            "android.permission.ACCESS_NETWORK_STATE", "android.permission.ACCESS_WIFI_STATE",
            "android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN",
            "android.permission.RECEIVE_BOOT_COMPLETED", "android.permission.WAKE_LOCK",
            "android.permission.VIBRATE", "android.permission.FOREGROUND_SERVICE"};

    /**
     * Ends the app's process of an earlier test as Android ends a process: its screens get no more
     * calls; its services are destroyed, so that their threads (PubNub, timers) stop with it; its
     * windows are gone, so what its threads still hand to its screens lays out nothing. What a
     * service's end throws (its process is gone) is printed, not handed to the next test.
     */
    public static void closeLast() throws Exception {
        if (last != null) {
            for (org.robolectric.android.controller.ServiceController<? extends android.app.Service> service : last.services.values()) {
                try {
                    service.destroy();
                } catch (RuntimeException e) {
                    System.out.println("phone: the ended process's " + service.get().getClass().getSimpleName() + " threw on its end: " + e);
                }
            }
            for (ActivityController<? extends Activity> controller : last.started) {
                View decor = controller.get().getWindow().peekDecorView();
                Object window = decor == null ? null : decor.getViewRootImpl();
                if (window != null) {
                    // its pending layout went with the old test's message queue
                    java.lang.reflect.Field scheduled = window.getClass().getDeclaredField("mTraversalScheduled");
                    scheduled.setAccessible(true);
                    scheduled.set(window, false);
                    java.lang.reflect.Method die = window.getClass().getDeclaredMethod("doDie");
                    die.setAccessible(true);
                    die.invoke(window);
                }
            }
            last = null;
        }
    }

    private void finish(ActivityController<? extends Activity> controller) {
        if (!stopped.remove(controller)) {
            controller.pause().stop();
        }
        controller.destroy();
        started.remove(controller);
        resultTo.remove(controller);
    }

    /**
     * The app freshly installed on a phone (the backend on 443, from its seed), started from its
     * launcher: the user signs in and walks through the first start's onboarding pages; returns
     * on the role's home screen.
     */
    public static PhoneHost signedIn(String login, String password) throws Exception {
        startBackend(443);
        PhoneHost phone = new PhoneHost();
        phone.launch();
        phone.signIn(login, password);
        phone.throughOnboarding();
        return phone;
    }

    /** Types the user and password on the sign-in screen and taps Sign in. */
    public void signIn(String login, String password) throws Exception {
        runUntil("SignInActivity", 20000);
        type("username", login);
        type("password", password);
        tap("btnSignIn");
    }

    /** Taps OK on each onboarding page, then Enter the app, until a home screen is on top. */
    public Activity throughOnboarding() throws Exception {
        java.util.List<String> homes = java.util.Arrays.asList("HomeActivity", "DriverActivity", "AddDeviceActivity", "SetupDriversActivity");
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end && (current == null || !homes.contains(current.getClass().getSimpleName()))) {
            run(300);
            for (String button : new String[]{"btnEnterApp", "btnOk"}) {
                View view = current instanceof WelcomeActivity ? view(button) : null;
                if (view != null && view.isShown() && view.isEnabled()) {
                    view.performClick();
                    break;
                }
            }
        }
        return current;
    }

    @SuppressWarnings("unchecked")
    private Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // single top: the screen on top is of that class, so no new one is made over it
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 && current != null && current.getClass() == type) return current;
        last = this;
        Object[] forResult = null;
        if (current != null) {
            // started for a result: the starter gets it back when the new screen finishes
            org.robolectric.shadows.ShadowActivity.IntentForResult request;
            while ((request = shadowOf(current).getNextStartedActivityForResult()) != null && request.intent != intent) {
            }
            if (request != null && request.requestCode >= 0) forResult = new Object[]{current, request.requestCode};
            stop(current);
        }
        // a new task in place of the old one: the old one's screens are finished
        if (clearsTask(intent)) {
            for (ActivityController<? extends Activity> controller : new ArrayList<>(started)) {
                finish(controller);
            }
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        if (forResult != null) resultTo.put(controller, forResult);
        current = controller.get();
        return current;
    }

    private static boolean clearsTask(Intent intent) {
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK;
        return (intent.getFlags() & flags) == flags;
    }

    /**
     * Starts, stops and destroys the services as the app asks: each start is a start command to
     * the one running service of its class (created first when it isn't running).
     */
    @SuppressWarnings("unchecked")
    private void runServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            org.robolectric.android.controller.ServiceController<? extends android.app.Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService((Class<? extends android.app.Service>) Class.forName(name), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            org.robolectric.android.controller.ServiceController<? extends android.app.Service> service =
                    services.remove(intent.getComponent().getClassName());
            if (service != null) service.destroy();
        }
        for (java.util.Iterator<org.robolectric.android.controller.ServiceController<? extends android.app.Service>> it =
             services.values().iterator(); it.hasNext(); ) {
            org.robolectric.android.controller.ServiceController<? extends android.app.Service> service = it.next();
            if (shadowOf(service.get()).isStoppedBySelf()) {
                it.remove();
                service.destroy();
            }
        }
    }

    /** The running service of that class, or null. */
    public android.app.Service service(Class<? extends android.app.Service> type) {
        org.robolectric.android.controller.ServiceController<? extends android.app.Service> service = services.get(type.getName());
        return service == null ? null : service.get();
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
     * the activity on top, or null when none is left at the end.
     */
    public Activity run(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            draw();
            Intent next = shadowOf(app).getNextStartedActivity();
            // started at the same moment, a new task clears what was started before it
            while (next != null && shadowOf(app).peekNextStartedActivity() != null && clearsTask(shadowOf(app).peekNextStartedActivity())) {
                next = shadowOf(app).getNextStartedActivity();
            }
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
            runServices();
            for (ActivityController<? extends Activity> controller : new ArrayList<>(started)) {
                if (controller.get().isFinishing()) {
                    Object[] starter = resultTo.get(controller);
                    finish(controller);
                    if (starter != null && started.contains(controllerOf((Activity) starter[0]))) {
                        shadowOf((Activity) starter[0]).callOnActivityResult((Integer) starter[1],
                                shadowOf(controller.get()).getResultCode(), shadowOf(controller.get()).getResultIntent());
                    }
                    if (controller.get() == current) {
                        current = null;
                    }
                }
            }
            // with no screen left the process runs on (the app may start one from its work)
            if (current == null && !started.isEmpty()) {
                ActivityController<? extends Activity> below = started.get(started.size() - 1);
                stopped.remove(below);
                current = below.restart().resume().get();
            }
        }
        return current;
    }

    private ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> controller : started) {
            if (controller.get() == activity) return controller;
        }
        return null;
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

    /** The user leaves the app for a while and comes back to the screen on top. */
    public void leaveAndComeBack() {
        controllerOf(current).pause().stop().restart().resume();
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

    /** The user taps into the field (the one before loses its focus) and types the text. */
    public void type(String idName, String text) {
        view(idName).requestFocus();
        ((TextView) view(idName)).setText(text);
    }

    public void tap(String idName) {
        view(idName).performClick();
    }

    /** Taps the view on the screen that shows this text (or its clickable parent, or its list row). */
    public void tapText(String text) {
        for (View view : onScreen(current.getWindow().getDecorView())) {
            if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
                for (View target = view; target != null; target = target.getParent() instanceof View ? (View) target.getParent() : null) {
                    if (target.getParent() instanceof android.widget.AdapterView) {
                        android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) target.getParent();
                        int position = list.getPositionForView(target);
                        list.performItemClick(target, position, list.getItemIdAtPosition(position));
                        return;
                    }
                    if (target.isClickable()) {
                        target.performClick();
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no \"" + text + "\" on the screen: " + texts());
    }

    /** The texts of the text views on the screen, in screen order, then those of its open dialogs. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (android.view.Window window : windows()) {
            for (View view : onScreen(window.getDecorView())) {
                if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                    texts.add(((TextView) view).getText().toString());
                }
            }
        }
        return texts;
    }

    /** The screen's window, then the windows of the dialogs it shows over itself, oldest first. */
    private List<android.view.Window> windows() {
        List<android.view.Window> windows = new ArrayList<>();
        windows.add(current.getWindow());
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            android.content.Context owner = dialog.getContext();
            while (owner instanceof android.content.ContextWrapper && !(owner instanceof Activity)) {
                owner = ((android.content.ContextWrapper) owner).getBaseContext();
            }
            if (owner == current && dialog.isShowing()) windows.add(dialog.getWindow());
        }
        return windows;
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
        Canvas canvas = new Canvas(screen);
        for (android.view.Window window : windows()) {
            View view = window.getDecorView();
            if (view.getWidth() == 0 || view.getHeight() == 0) continue;
            // a dialog dims the screen behind it and stands where its gravity puts it
            android.view.WindowManager.LayoutParams attributes = window.getAttributes();
            if (view != decor && (attributes.flags & android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(android.graphics.Color.argb((int) (attributes.dimAmount * 255), 0, 0, 0));
            }
            android.graphics.Rect frame = new android.graphics.Rect();
            android.view.Gravity.apply(attributes.gravity, view.getWidth(), view.getHeight(),
                    new android.graphics.Rect(0, 0, screen.getWidth(), screen.getHeight()), frame);
            // a frame's drawing time, which view animations step by (ViewRootImpl sets it on a phone)
            try {
                java.lang.reflect.Field attachInfo = View.class.getDeclaredField("mAttachInfo");
                attachInfo.setAccessible(true);
                Object info = attachInfo.get(view);
                java.lang.reflect.Field drawingTime = info.getClass().getDeclaredField("mDrawingTime");
                drawingTime.setAccessible(true);
                drawingTime.setLong(info, android.os.SystemClock.uptimeMillis());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            canvas.save();
            canvas.translate(frame.left, frame.top);
            view.draw(canvas);
            canvas.restore();
        }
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
