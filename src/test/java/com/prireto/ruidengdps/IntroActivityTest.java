/*
 * Drives IntroActivity by finding buttons and titles through their visible text. collect gathers
 * the visible part of the window's view tree, and shown picks the first TextView in it whose text
 * matches exactly, or null. The tests click NEXT through all nine slides, then DONE or SKIP, and
 * check that the activity finishes.
 */
package com.prireto.ruidengdps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
    private static void collect(View view, List<View> views) {
        // A hidden view hides its whole subtree, so text on slides not on screen is never matched.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }

    private static View shown(IntroActivity activity, String text) {
        List<View> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        for (View view : views) {
            if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
                return view;
            }
        }
        return null;
    }

    @Test
    public void nextWalksThroughTheSlidesAndDoneClosesTheLast() {
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
        List<String> titles = Arrays.asList("Welcome!", "First", "Search for your device",
                "Click on voltage,current or power icon", "Make it automatic", "Import program from clipboard",
                "Example program", "Run your program", "Thanks!");
        for (int i = 0; i < titles.size(); i++) {
            // Each title must be on screen before NEXT moves on; NEXT is not clicked on the last
            // slide.
            assertTrue(titles.get(i), shown(activity, titles.get(i)) != null);
            if (i < titles.size() - 1) {
                shown(activity, "NEXT").performClick();
            }
        }
        // On the last slide NEXT is gone and DONE is shown instead.
        assertEquals(null, shown(activity, "NEXT"));
        ((Button) shown(activity, "DONE")).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void skipClosesTheIntro() {
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
        shown(activity, "SKIP").performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void applicationStarts() {
        // The manifest's application class is App.
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
    }
}
