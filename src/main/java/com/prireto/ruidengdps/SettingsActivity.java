/*
 * Hosts a preference screen loaded from the sett XML resource inside a framework
 * PreferenceActivity. The fragment wires two entries: one resets the stored ad consent to UNKNOWN
 * and shows the new status as its summary, and the other opens the about-libraries screen with the
 * app name as its title. The status summary is read again each time the fragment resumes.
 */
package com.prireto.ruidengdps;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.mikepenz.aboutlibraries.Libs;
import com.mikepenz.aboutlibraries.LibsBuilder;

public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The settings fragment replaces the whole content area every time the activity is
        // created.
        super.onCreate(savedInstanceState);

        // Display the fragment as the main content.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }


    public static class SettingsFragment extends PreferenceFragment {
        private Preference resetConsentPreference;
        private ConsentManager consentManager;

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.sett);

            // The XML must define the keys resetAdsConsent and about; findPreference returns null
            // for a missing key, and the listener calls on it would then fail.
            resetConsentPreference = findPreference("resetAdsConsent");
            resetConsentPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Only changes the stored status; no consent form is shown from here.
                    ConsentInformation.getInstance(getActivity()).setConsentStatus(ConsentStatus.UNKNOWN);
                    resetConsentPreference.setSummary("Current status: " + ConsentInformation.getInstance(getActivity()).getConsentStatus());

                    return true;
                }
            });

            findPreference("about").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Opens a separate light-styled activity listing the app's libraries, with the
                    // icon and version shown.
                    new LibsBuilder()
                            .withActivityStyle(Libs.ActivityStyle.LIGHT)
                            .withAboutIconShown(true)
                            .withActivityTitle(getString(R.string.app_name))
                            .withAboutVersionShown(true)
                            .start(getActivity());

                    return true;
                }
            });
        }

        @Override
        public void onPause() {
            super.onPause();
            consentManager = null;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Reads the status again so the summary stays current after returning to this screen.
            resetConsentPreference.setSummary("Current status: " + ConsentInformation.getInstance(getActivity()).getConsentStatus());
        }

    }
}
