package de.obdenix.middeltemp;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a weak reference to every tracked activity in a static list that is created on first use,
 * so a destroyed activity can still be collected.
 */
public final class ActivityTracker {

    private static List<WeakReference<Activity>> activities;

    public static final ActivityTracker INSTANCE = new ActivityTracker();

    private ActivityTracker() {
    }

    public void track(Activity activity) {
        if (activities == null) {
            activities = new ArrayList<>();
        }

        activities.add(new WeakReference<>(activity));
    }
}
