package de.obdenix.middeltemp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.obdenix.middeltemp.units.PressureUnit;
import de.obdenix.middeltemp.units.TempUnit;
import de.obdenix.middeltemp.update.AppData;

import java.util.Calendar;
import java.util.Objects;

/**
 * Activity which displays setting options to the user.
 */
public final class SettingsActivity extends AppCompatActivity {
    /**
     * @see PackageManager#getPackageInfo(String, int)
     */
    private PackageInfo packageInfo;
    /**
     * Set by bindSpinners; null until it runs.
     */
    private Spinner locationsSpinner;
    private Spinner tempUnitsSpinner;
    private Spinner pressureUnitsSpinner;

    private void clearPreferences() {
        // apply writes the cleared "UserSettings" preferences asynchronously; this method does not
        // reset the values AppData already holds.
        getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply();
        Toast.makeText(getApplicationContext(), "App-Daten gel\u00f6scht.", Toast.LENGTH_SHORT).show();
    }

    private void bindSpinners() {
        locationsSpinner = findViewById(R.id.locations_spinner);
        tempUnitsSpinner = findViewById(R.id.tempunits_spinner);
        pressureUnitsSpinner = findViewById(R.id.pressureunits_spinner);
    }

    private void setupTempUnitsSpinner() {
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this,
                R.layout.spinner_item,
                TempUnit.Companion.descriptions());

        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        tempUnitsSpinner.setAdapter(adapter);
        // Preselects the stored unit by matching its description text against the adapter's list.
        tempUnitsSpinner.setSelection(adapter.getPosition(AppData.getTempUnit().description()));
        // A selection equal to the stored unit, such as the one reported for the preselection,
        // changes nothing.
        tempUnitsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView,
                                       View selectedItemView,
                                       int i,
                                       long l) {
                try {
                    final String name = adapter.getItem(i);

                    if (!Objects.equals(name, AppData.getTempUnit().description())) {
                        // The spinner position maps straight to the enum constant, so
                        // descriptions() must list the units in TempUnit.values() order; position
                        // 1, for example, stores TempUnit.values()[1].
                        AppData.setTempUnit(TempUnit.values()[i]);
                        // Runs only after the new unit is stored, and only when it actually
                        // changed.
                        AppData.onSettingsChanged();
                    }
                } catch (Exception ex) {
                    // Any failure while looking up or storing the unit is shown as a long toast
                    // with the exception text, so the activity keeps running.
                    Toast.makeText(
                            getApplicationContext(),
                            ex.toString(),
                            Toast.LENGTH_LONG)
                            .show();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
    }

    private void setupPressureUnitsSpinner() {
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this,
                R.layout.spinner_item,
                PressureUnit.Companion.descriptions());

        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        pressureUnitsSpinner.setAdapter(adapter);
        pressureUnitsSpinner.setSelection(adapter.getPosition(AppData.getPressureUnit().description()));
        pressureUnitsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView,
                                       View selectedItemView,
                                       int i,
                                       long l) {
                try {
                    final String name = adapter.getItem(i);

                    if (!Objects.equals(name, AppData.getPressureUnit().description())) {
                        // This uses the same position-to-constant mapping, so PressureUnit
                        // descriptions() must follow PressureUnit.values() order.
                        AppData.setPressureUnit(PressureUnit.values()[i]);
                        AppData.onSettingsChanged();
                    }
                } catch (Exception ex) {
                    Toast.makeText(
                            getApplicationContext(),
                            ex.toString(),
                            Toast.LENGTH_LONG)
                            .show();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
    }

    private void setupLocationsSpinner() {
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this,
                R.layout.spinner_item,
                AppData.getLocationStore().getLocationNames());

        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        locationsSpinner.setAdapter(adapter);
        // getPosition returns the first matching index, so with duplicate names the first such
        // entry is preselected.
        locationsSpinner.setSelection(adapter.getPosition(AppData.getLocation().getName()));
        locationsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView,
                                       View selectedItemView,
                                       int i,
                                       long l) {
                try {
                    final String name = adapter.getItem(i);

                    // The comparison is by name, so picking another location that has the same
                    // name counts as no change.
                    if (!Objects.equals(name, AppData.getLocation().getName())) {
                        // Position i indexes getLocations(), so getLocationNames() must list the
                        // names in the same order as getLocations().
                        AppData.setLocation(AppData.getLocationStore().getLocations().get(i));
                        AppData.onSettingsChanged();
                    }
                } catch (Exception ex) {
                    Toast.makeText(
                            getApplicationContext(),
                            ex.toString(),
                            Toast.LENGTH_LONG)
                            .show();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
    }

    private void setupButtons() {
        // Button for clearing the stored user settings.
        findViewById(R.id.cache).setOnClickListener(view -> clearPreferences());

        // Button for opening the info activity.
        findViewById(R.id.info_button).setOnClickListener(view -> {
            // Inside the lambda, this refers to the activity, which serves as the Intent's
            // context.
            startActivity(new Intent(this, InfoActivity.class));
        });
    }

    private void showVersionInfo() {
        // Insert version name into version text.
        final TextView versionText = findViewById(R.id.versiontext);
        final String fmt_version = getResources().getString(R.string.app_version);
        // Fills app_version's placeholder with the versionName read in onCreate, so packageInfo
        // must be set before this runs.
        final String text_version = String.format(fmt_version, packageInfo.versionName);
        versionText.setText(text_version);

        // Insert current year into developer copyright info.
        final TextView copyrightText = findViewById(R.id.copyright);
        final String fmt_copyright = getResources().getString(R.string.developer_info);
        final String txt_copyright = String.format(
                fmt_copyright,
                Calendar.getInstance().get(Calendar.YEAR));
        copyrightText.setText(txt_copyright);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityTracker.INSTANCE.track(this);
        setContentView(R.layout.activity_settings);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        try {
            // Retrieves information about this app.
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, only the stack trace is logged and packageInfo stays null.
            e.printStackTrace();
        }

        // Inserts certain values into text fields.
        showVersionInfo();

        // Sets up button listeners.
        setupButtons();

        // Binds every spinner to a Spinner-reference.
        bindSpinners();

        // Sets up every spinner.
        setupLocationsSpinner();
        setupTempUnitsSpinner();
        setupPressureUnitsSpinner();
    }
}
