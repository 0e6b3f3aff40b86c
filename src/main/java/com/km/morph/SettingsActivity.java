/*
 * Shows one switch that reads and writes AppPreferences' settings flag. onCreate attaches the
 * listener before setting the switch from the stored value, so when that value is on, the listener
 * fires once and writes the same value back. Each later toggle is saved at once, and the custom
 * back button reuses the normal back handling.
 */
package com.km.morph;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.km.morph.utils.AppPreferences;

public class SettingsActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {
    private SwitchCompat switchSettings;
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()){
            case R.id.switch_Settings :
                if (isChecked)
                    AppPreferences.setSettingsSwitch(this, true);
                else
                    AppPreferences.setSettingsSwitch(this, false);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The toolbar shows the app_bar layout instead of the usual title.
        getSupportActionBar().setCustomView(R.layout.app_bar);


        switchSettings = (SwitchCompat) findViewById(R.id.switch_Settings);
        switchSettings.setOnCheckedChangeListener(this);

        // setChecked calls the listener only if this changes the switch state.
        switchSettings.setChecked(AppPreferences.isSettingsSwitchOn(this));
    }


    public void onSettingsBackClick(View view)
    {
        // Calls onBackPressed so this button and the system back key act the same way.
        onBackPressed();
    }
}
