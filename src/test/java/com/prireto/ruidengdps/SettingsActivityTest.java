/*
 * Tests SettingsActivity through its framework PreferenceFragment: it clicks list rows by
 * position, then checks default shared preferences, the stored ad consent status, preference
 * summaries and the activity started. As the tests use them, rows 0, 1 and 2 are the analytics
 * switch, the consent reset and about. A new activity then shows what was kept.
 */
package com.prireto.ruidengdps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.widget.ListView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.mikepenz.aboutlibraries.ui.LibsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private static PreferenceFragment fragment(SettingsActivity activity) {
        // The preference screen lives in content under the activity's framework fragment manager.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void click(SettingsActivity activity, int position) {
        ListView list = fragment(activity).getView().findViewById(android.R.id.list);
        // Clicks the row at position, as a tap on that preference would.
        shadowOf(list).performItemClick(position);
    }

    @Test
    public void analyticsSwitchIsOnByDefaultAndKeepsItsState() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SwitchPreference analytics = (SwitchPreference) fragment(activity).findPreference(activity.getString(R.string.Fabric_key));
        // The switch is keyed by the Fabric_key string and starts checked when nothing is stored.
        assertTrue(analytics.isChecked());
        click(activity, 0);
        // One click turns it off. Reading with a default of true shows that false was really
        // written.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(activity.getString(R.string.Fabric_key), true));

        // A new activity reads the stored false, so the switch stays off.
        SettingsActivity reopened = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertFalse(((SwitchPreference) fragment(reopened).findPreference(activity.getString(R.string.Fabric_key))).isChecked());
    }

    @Test
    public void resetAdsConsentSetsUnknownAndTheSummaryShowsIt() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        ConsentInformation.getInstance(activity).setConsentStatus(ConsentStatus.PERSONALIZED);
        // Pause and resume before checking, so the screen has resumed after a status change made
        // while it was open.
        controller.pause().resume();
        assertEquals("Current status: PERSONALIZED", fragment(activity).findPreference("resetAdsConsent").getSummary());

        // Clicking the reset sets UNKNOWN and updates the summary with no pause or resume.
        click(activity, 1);
        assertEquals(ConsentStatus.UNKNOWN, ConsentInformation.getInstance(activity).getConsentStatus());
        assertEquals("Current status: UNKNOWN", fragment(activity).findPreference("resetAdsConsent").getSummary());
        controller.pause().stop().destroy();

        // The status is stored, so a new activity's summary still shows UNKNOWN.
        SettingsActivity reopened = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Current status: UNKNOWN", fragment(reopened).findPreference("resetAdsConsent").getSummary());
    }

    @Test
    public void aboutOpensTheLibraryListTitledWithTheAppName() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(activity, 2);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LibsActivity.class.getName(), intent.getComponent().getClassName());
        LibsActivity libraries = Robolectric.buildActivity(LibsActivity.class, intent).setup().get();
        // The intent carries the app name as the title of the library list's action bar.
        assertEquals(activity.getString(R.string.app_name), libraries.getSupportActionBar().getTitle());
    }
}
