/*
 * Settings screen for navigation and beacon-filter values that live in static fields of
 * NttSettings, BeaconFilter and FloorPlanFrag. onCreate fills the widgets from those fields and
 * wires listeners that write each change straight back to them, while the plus/minus buttons step
 * three integer values through onClick. Nothing is stored on each change; onPause calls saveData
 * to write all six values to the default shared preferences, and the static loadData reads them
 * back under the same keys.
 */
package com.cynovik.museum;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cynovik.guide.R;
import com.cynovik.museum.fragment.FloorPlanFrag;
import com.cynovik.museum.navigation.NttSettings;
import com.cynovik.sdk.location.beacon.BeaconFilter;

import org.apache.commons.lang3.StringUtils;

public class ConfigActivity extends AppCompatActivity {
    private static final String TAG = "ConfigActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Configuration");
        setContentView(R.layout.activity_config);
        final EditText editText = findViewById(R.id.ntt_port);
        editText.setText(String.valueOf(NttSettings.getNttPort()));
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit is applied at once, so typing 8080 sets the port to 8, 80, 808 and
                // then 8080; a blank field keeps the last port, and text that does not parse as an
                // int (not numeric or too long) is logged and ignored.
                String value = s.toString();
                if (StringUtils.isNotBlank(value)) {
                    try {
                        NttSettings.setNttPort(Integer.parseInt(value));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        final Switch autoDirSwitch = findViewById(R.id.switch_auto_dir_mode);
        autoDirSwitch.setChecked(NttSettings.isAutoDirMode());
        autoDirSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Toggling takes effect in memory immediately; it reaches preferences only when the
            // screen pauses.
            NttSettings.setAutoDirMode(isChecked);
        });

        Spinner patternSpinner = findViewById(R.id.spinner_stim_pattern);
        String[] items = new String[]{
                "Continuous vibration",
                "Intermittent vibration",
                "Sinusoidal amplitude modulation"
        };
        ArrayAdapter<String> patternAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, items);
        patternAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        patternSpinner.setAdapter(patternAdapter);
        // Stim patterns are numbered from 1 while spinner positions start at 0, so pattern 1
        // selects Continuous vibration at position 0 and pattern 3 selects position 2.
        patternSpinner.setSelection(NttSettings.getStimPattern() - 1);
        patternSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reverses the offset: picking position 1 (Intermittent vibration) stores pattern
                // 2.
                NttSettings.setStimPattern(position + 1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // These three values have no listener; they change only through the plus/minus buttons
        // handled in onClick.
        TextView maxBadDataText = findViewById(R.id.max_bad_data);
        maxBadDataText.setText(String.valueOf(BeaconFilter.sMaxBadData));
        TextView recentGoodDataText = findViewById(R.id.recent_good_data);
        recentGoodDataText.setText(String.valueOf(BeaconFilter.sRecentGoodData));
        TextView pendingTimeText = findViewById(R.id.pending_time);
        pendingTimeText.setText(String.valueOf(FloorPlanFrag.sMaxPendingActiveSeconds));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Click handler for the six step buttons, matched by view id. A plus press adds one with no
     * upper limit; a minus press only acts while the value is above zero, so stepping stops at 0.
     * After each change the matching text view is rewritten from the static field, so display and
     * value stay equal.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.plus_pending_data:
                FloorPlanFrag.sMaxPendingActiveSeconds += 1;
                ((TextView)findViewById(R.id.pending_time)).setText(String.valueOf(FloorPlanFrag.sMaxPendingActiveSeconds));
                break;
            case R.id.minus_pending_data:
                if (FloorPlanFrag.sMaxPendingActiveSeconds > 0) {
                    FloorPlanFrag.sMaxPendingActiveSeconds -= 1;
                    ((TextView)findViewById(R.id.pending_time)).setText(String.valueOf(FloorPlanFrag.sMaxPendingActiveSeconds));
                }
                break;
            case R.id.plus_max_bad_data:
                BeaconFilter.sMaxBadData += 1;
                ((TextView)findViewById(R.id.max_bad_data)).setText(String.valueOf(BeaconFilter.sMaxBadData));
                break;
            case R.id.minus_max_bad_data:
                if (BeaconFilter.sMaxBadData > 0) {
                    BeaconFilter.sMaxBadData -= 1;
                    ((TextView)findViewById(R.id.max_bad_data)).setText(String.valueOf(BeaconFilter.sMaxBadData));
                }
                break;
            case R.id.plus_recent_good_data:
                BeaconFilter.sRecentGoodData += 1;
                ((TextView)findViewById(R.id.recent_good_data)).setText(String.valueOf(BeaconFilter.sRecentGoodData));
                break;
            case R.id.minus_recent_good_data:
                if (BeaconFilter.sRecentGoodData > 0) {
                    BeaconFilter.sRecentGoodData -= 1;
                    ((TextView)findViewById(R.id.recent_good_data)).setText(String.valueOf(BeaconFilter.sRecentGoodData));
                }
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Persisting on pause covers every way of leaving the screen, including the up button,
        // which calls finish.
        saveData(this);
    }

    /**
     * Copies stored values into the static fields. The three filter values default to 2, 1 and 3
     * when absent; the NTT settings default to their current in-memory values, so a missing key
     * leaves them unchanged. Key names must match those in saveData.
     */
    public static void loadData(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        FloorPlanFrag.sMaxPendingActiveSeconds = sp.getInt("max_pending_active_seconds", 2);
        BeaconFilter.sMaxBadData = sp.getInt("max_bad_data", 1);
        BeaconFilter.sRecentGoodData = sp.getInt("recent_good_data", 3);
        NttSettings.setNttPort(sp.getInt("ntt_port", NttSettings.getNttPort()));
        NttSettings.setAutoDirMode(sp.getBoolean("auto_dir_mode", NttSettings.isAutoDirMode()));
        NttSettings.setStimPattern(sp.getInt("stim_pattern", NttSettings.getStimPattern()));
    }

    public static void saveData(Context context) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putInt("max_pending_active_seconds", FloorPlanFrag.sMaxPendingActiveSeconds);
        edit.putInt("max_bad_data", BeaconFilter.sMaxBadData);
        edit.putInt("recent_good_data", BeaconFilter.sRecentGoodData);
        edit.putInt("ntt_port", NttSettings.getNttPort());
        edit.putBoolean("auto_dir_mode", NttSettings.isAutoDirMode());
        edit.putInt("stim_pattern", NttSettings.getStimPattern());
        // apply updates the preferences in memory right away and writes to disk in the background,
        // so it does not block the pause.
        edit.apply();
    }
}
