/*
 * Checks that the settings switch is persisted. It starts off, and one click turns it on. After
 * the activity is fully torn down, both the stored preference and a newly created activity show it
 * on.
 */
package com.km.morph;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.widget.SwitchCompat;

import com.km.morph.utils.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void theSwitchKeepsItsStateAcrossRestarts() {
        ActivityController<SettingsActivity> first = Robolectric.buildActivity(SettingsActivity.class).setup();
        SwitchCompat toggle = first.get().findViewById(R.id.switch_Settings);
        // The default state, before any click, is off.
        assertFalse(toggle.isChecked());
        toggle.performClick();
        // The whole lifecycle is ended so the second activity can only learn the state from
        // storage.
        first.pause().stop().destroy();

        assertTrue(AppPreferences.isSettingsSwitchOn(RuntimeEnvironment.getApplication()));
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(((SwitchCompat) again.findViewById(R.id.switch_Settings)).isChecked());
    }
}
