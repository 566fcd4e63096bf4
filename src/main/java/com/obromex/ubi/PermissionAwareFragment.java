package com.obromex.ubi;

/**
 * A fragment that asks for permissions through its activity (PermissionUtils); SettingsActivity
 * hands the permission results on to the fragments that implement it.
 */
public interface PermissionAwareFragment {
}
