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
 * The README's start command: starts the stand-in backend (port -Dport, default 443, as the app's
 * server tenant.example is reached on https), then the app as a phone would (the manifest's
 * Application and launcher activity, the main looper running), types the server (-Dserver) if the
 * server screen asks for one and signs in with -Duser/-Dpassword on the sign-in screen. When the
 * screen has settled (-Dseconds, default 20) it prints the screen's texts and writes its PNG
 * (-Dpng, default target/screen.png).
 * Not a test of its own (its name leaves it out of the suite); run with -Dtest=StartRunner.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {

    @Test
    public void start() throws Exception {
        int port = Backend.start(Integer.getInteger("port", 443));
        System.out.println("backend: https://127.0.0.1:" + port);
        String server = System.getProperty("server", "");
        String user = System.getProperty("user", "");
        String password = System.getProperty("password", "");
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 20);
        PhoneHost phone = new PhoneHost();
        phone.launch();
        boolean serverTyped = false, signedIn = false;
        while (System.currentTimeMillis() < end) {
            Activity screen = phone.run(500);
            if (screen == null) break;
            View serverField = phone.view("editClientId");
            if (!serverTyped && !server.isEmpty() && serverField != null && serverField.isShown()) {
                phone.type("editClientId", server);
                phone.tap("btnSubmit");
                serverTyped = true;
            }
            View userField = phone.view("username");
            if (!signedIn && !user.isEmpty() && userField != null && userField.isShown()) {
                phone.type("username", user);
                phone.type("password", password);
                phone.tap("btnSignIn");
                signedIn = true;
            }
        }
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
