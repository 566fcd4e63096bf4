package com.obromex.ubi;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.backend.Backend;

/**
 * The README's start command: starts the stand-in backend on port 443 (the app's server is
 * tenant.example on https), then the app as a phone runs it (PhoneHost: the manifest's Application
 * and launcher activity, the main looper). The user types -Duser and -Dpassword on the sign-in
 * screen and taps Sign in, then taps the views named in -Dtap (view id names, comma-separated,
 * each once it is on the screen and enabled; "id=text" types the text into that view instead,
 * "back" presses Back;
 * without -Duser the taps start on the first screen). After the taps, -Ddrive=N feeds the phone's
 * GPS a drive: two parked fixes, N fixes moving north at 15 m/s, then the phone stands still to
 * the end (31 s apart on the phone's clock). It prints each screen as it
 * comes up; after -Dseconds (default 30) it prints the texts of the screen on top and writes its
 * PNG (-Dpng, default target/screen.png).
 * Not a test of its own (its name leaves it out of the suite); run with -Dtest=StartRunner.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-hdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {

    @Test
    public void start() throws Exception {
        // The port actually returned is printed, not the 443 asked for.
        int port = PhoneHost.startBackend(443);
        System.out.println("backend: https://127.0.0.1:" + port);
        String user = System.getProperty("user", "");
        String password = System.getProperty("password", "");
        java.util.Deque<String> taps = new java.util.ArrayDeque<>();
        // An unset -Dtap splits into one empty string, and blanks between commas are dropped, so
        // neither becomes a step.
        for (String id : System.getProperty("tap", "").split(",")) {
            if (!id.trim().isEmpty()) taps.add(id.trim());
        }
        PhoneHost phone = new PhoneHost();
        phone.launch();
        long start = System.currentTimeMillis();
        // Integer.getInteger falls back to 30 when -Dseconds is unset or not a number. The 1000L
        // keeps the product in long arithmetic, e.g. 30 gives 30000 ms.
        long end = start + 1000L * Integer.getInteger("seconds", 30);
        boolean signedIn = false;
        int drive = Integer.getInteger("drive", 0);
        Activity shown = null;
        while (System.currentTimeMillis() < end) {
            // The result is null while no activity is up, so the pass is skipped until one
            // appears.
            Activity screen = phone.run(500);
            if (screen == null) continue;
            // A screen is printed only when a different activity instance comes to the top.
            if (screen != shown) {
                shown = screen;
                System.out.printf("%5.1f s  %s%n", (System.currentTimeMillis() - start) / 1000.0, screen.getClass().getSimpleName());
            }
            View userField = phone.view("username");
            // Driving waits until every tap is done and sign-in has happened. Without -Duser,
            // signedIn stays false, so the drive never runs.
            if (taps.isEmpty() && drive > 0 && signedIn) {
                // the phone's GPS: parked, then the drive north, then standing still to the end
                System.out.printf("%5.1f s  driving%n", (System.currentTimeMillis() - start) / 1000.0);
                com.obromex.dd.tracking.TripTrackingTest.drive(phone, 0, 2);
                com.obromex.dd.tracking.TripTrackingTest.drive(phone, 15, drive);
                // A value of -1 marks the drive done. Every later pass then feeds one
                // standing-still fix through the branch below.
                drive = -1;
            } else if (drive < 0) {
                com.obromex.dd.tracking.TripTrackingTest.drive(phone, 0, 1);
            } else if (!signedIn && !user.isEmpty() && userField != null && userField.isShown()) {
                phone.type("username", user);
                phone.type("password", password);
                phone.tap("btnSignIn");
                signedIn = true;
            } else if ((signedIn || user.isEmpty()) && !taps.isEmpty()) {
                // "id" taps the view, "id=text" types the text into it, "back" presses Back
                String[] step = taps.peek().split("=", 2);
                // A step whose view is missing, hidden or disabled stays at the head of the queue
                // and is retried next pass. The steps behind it wait.
                View view = phone.view(step[0]);
                // "back" needs no view and is handled before the view checks.
                if (step[0].equals("back")) {
                    screen.onBackPressed();
                    // The head is removed only after it has been acted on, so the printed name is
                    // that step.
                    System.out.printf("%5.1f s  pressed %s%n", (System.currentTimeMillis() - start) / 1000.0, taps.poll());
                    // One second lets the Back press take effect before the next step is looked
                    // at.
                    phone.run(1000);
                } else if (view != null && view.isShown() && view.isEnabled()) {
                    if (step.length == 2) {
                        phone.type(step[0], step[1]);
                    } else {
                        phone.tap(step[0]);
                    }
                    System.out.printf("%5.1f s  %s %s%n", (System.currentTimeMillis() - start) / 1000.0,
                            step.length == 2 ? "typed" : "tapped", taps.poll());
                    // One second lets the tap or typing take effect before the next step is looked
                    // at.
                    phone.run(1000);
                }
            }
        }
        // No current activity means the app closed before the time ran out, so there is nothing to
        // print or capture.
        if (phone.current() == null) {
            System.out.println("screen: none (the app closed)");
        } else {
            System.out.println("screen: " + phone.current().getClass().getName());
            for (String text : phone.texts()) {
                System.out.println("  " + text);
            }
            String png = System.getProperty("png", "target/screen.png");
            phone.screenshot(png);
            System.out.println("png: " + png);
        }
        Backend.stop();
    }
}
