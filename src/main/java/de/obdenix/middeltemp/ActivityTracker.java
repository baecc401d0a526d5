package de.obdenix.middeltemp;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Keeps every tracked activity in a static list that is created on first use and never shrinks.
 */
public final class ActivityTracker {

    private static List<Activity> activities;

    public static final ActivityTracker INSTANCE = new ActivityTracker();

    private ActivityTracker() {
    }

    public void track(Activity activity) {
        if (activities == null) {
            activities = new ArrayList<>();
        }

        Objects.requireNonNull(activities).add(activity);
    }
}
