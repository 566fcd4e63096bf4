/*
 * Keeps a short crash-diagnostics trail of visited screens in SharedPreferences. forScreen
 * captures a label and a class name, and recordScreen adds a timestamped entry to a string set
 * under a fixed key.
 */
package com.obromex.ubi.crashlog;

import android.content.SharedPreferences;
import android.view.ContextThemeWrapper;

import java.util.Set;
import java.util.TreeSet;

public class ScreenHistoryRecorder {
    private final String screenLabel, className;

    private ScreenHistoryRecorder(Object screen, String label) {
        screenLabel = label;
        // An inner or anonymous screen class is logged under the name of its enclosing class.
        Class enclosingClass = screen.getClass().getEnclosingClass();
        className = enclosingClass != null ? enclosingClass.getName() : screen.getClass().getName();
    }

    public static ScreenHistoryRecorder forScreen(ContextThemeWrapper screen, String screenLabel) {
        return new ScreenHistoryRecorder(screen, screenLabel);
    }

    public void recordScreen(SharedPreferences prefs) {
        Set<String> screenHistory = new TreeSet<>(prefs.getStringSet("crash_data_recent_screens", new TreeSet<String>()));
        // Each entry starts with the millisecond time, so the TreeSet's first element is the
        // lexicographically smallest. One entry is dropped before the add, so a set holding 11
        // entries stays at 11.
        if (screenHistory.size() > 10) {
            screenHistory.remove(((TreeSet<String>) screenHistory).first());
        }
        screenHistory.add(System.currentTimeMillis() + " , " + className  + " (" + screenLabel + ")");
        prefs.edit().putStringSet("crash_data_recent_screens", screenHistory).apply();
    }
}
