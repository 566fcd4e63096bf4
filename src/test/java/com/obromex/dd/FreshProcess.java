package com.obromex.dd;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Robolectric calls this before each test sets up its Application: the app's process of the
 * test before ends there, so each test begins as a new process does (see PhoneState.freshProcess).
 */
public class FreshProcess implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        try {
            PhoneState.freshProcess();
        } catch (Exception e) {
            // The plugin method declares no checked exception, so a failed reset is wrapped and
            // stops the test.
            throw new IllegalStateException(e);
        }
    }
}
