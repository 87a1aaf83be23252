/*
 * Shows a quick-start guide as a series of AppIntro slides, from welcome through connecting,
 * setting values, programming and running, to a closing thanks. Every slide is built by
 * createSlide with the same background color. Pressing Done or Skip runs the library's handling
 * and then finishes the activity.
 */
package com.prireto.ruidengdps;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;

public class IntroActivity extends AppIntro {
    private AppIntroFragment createSlide(String title, String description, int image) {
        // The title and description typefaces are null, and the color comes from the
        // colorPrimaryDark resource.
        return AppIntroFragment.newInstance(title, null, description, null, image, getResources().getColor(R.color.colorPrimaryDark), -1, -1);
    }

    /**
     * Suppresses lint's API-level warnings for this method.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addSlide(createSlide("Welcome!", "this is quick start guide", R.mipmap.ic_launcher));

        addSlide(createSlide("First", "go to connection settings", R.drawable.ic_bluetooth_white_24dp));
        addSlide(createSlide("Search for your device", "app needs location permission to be able to scan nearby devices", R.drawable.ic_track_changes));
        addSlide(createSlide("Click on voltage,current or power icon", "to set preferred values", R.drawable.ic_power_white_24dp));
        addSlide(createSlide("Make it automatic", "Click pencil button to enter programing mode", R.drawable.ic_mode_edit_white_24dp));
        // Two slides have an empty description, so they show only a title and an image.
        addSlide(createSlide("Import program from clipboard", "", R.drawable.ic_image_white_24dp));
        addSlide(createSlide("Example program", "", R.drawable.ic_device_hub_white_24dp));
        addSlide(createSlide("Run your program", "by pressing play button from any screen", R.drawable.ic_play_white_24dp));

        addSlide(createSlide("Thanks!", "", R.mipmap.ic_launcher));
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        // Without finish the guide would stay open after Done.
        finish();
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        finish();
    }

    @Override
    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
        // Only delegates; no per-slide behavior is added.
        super.onSlideChanged(oldFragment, newFragment);
    }
}
