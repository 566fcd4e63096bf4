package com.obromex.ubi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class HScratchTest {
    @Test
    public void put() throws Exception {
        SignedInPhone.signIn("owner@tenant.example", "owner-pass-1");
        com.octo.android.robospice.SpiceManager sm = com.obromex.dd.networking.SpiceTestSupport.startSpiceManager(org.robolectric.RuntimeEnvironment.getApplication());
        try {
            String url = com.obromex.dd.networking.ApiUrls.tripDeletionSettingsUrl();
            System.err.println("DBG url " + url);
            javax.net.ssl.HttpsURLConnection c = (javax.net.ssl.HttpsURLConnection) new java.net.URL(url).openConnection();
            c.setRequestMethod("PUT"); c.setDoOutput(true); c.addRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write("{\"active\":true}".getBytes()); c.getOutputStream().close();
            System.err.println("DBG raw " + c.getResponseCode() + " " + new String(c.getInputStream().readAllBytes()));
            Object req = new com.obromex.dd.networking.request.SetTrackingActiveRequest(true, 0);
            java.lang.reflect.Method m = req.getClass().getDeclaredMethod("writeBody", java.io.OutputStream.class); m.setAccessible(true);
            java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream(); m.invoke(req, bo);
            System.err.println("DBG body [" + bo + "]");
            Object r = com.obromex.dd.networking.SpiceTestSupport.execute(sm, new com.obromex.dd.networking.request.SetTrackingActiveRequest(true, 0));
            System.err.println("DBG ok " + ((com.obromex.dd.networking.responses.CustomerResponse) r).getModel().getErrorMessage() + " " + stubs.backend.Backend.store().find("accounts", 1));
        } catch (Throwable e) {
            System.err.println("DBG fail");
            e.printStackTrace();
        }
    }
}
