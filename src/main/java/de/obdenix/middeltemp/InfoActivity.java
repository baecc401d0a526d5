/*
 * Shows the info screen: it registers itself with ActivityTracker, inflates activity_info,
 * installs its toolbar as the action bar and turns on the up arrow.
 */
package de.obdenix.middeltemp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import java.util.Objects;

/**
 * A simple info activity that displays some useful info to the user.
 */
public final class InfoActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityTracker.INSTANCE.track(this);
        setContentView(R.layout.activity_info);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // requireNonNull fails at once with a NullPointerException if setSupportActionBar left the
        // activity without an action bar.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
    }
}
