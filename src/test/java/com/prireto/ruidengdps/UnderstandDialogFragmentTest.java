/*
 * Adds the dialog fragment as a plain fragment in the activity's content, so its checkbox can be
 * found by id. It then clicks the box and checks both the stored flag and the listener calls.
 */
package com.prireto.ruidengdps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnderstandDialogFragmentTest {
    @Test
    public void checkingTheBoxStoresTheFlagAndTellsTheListener() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        UnderstandDialogFragment dialog = new UnderstandDialogFragment();
        List<Boolean> answers = new ArrayList<>();
        // Records every answer; one click must give exactly one answer, true.
        dialog.setListener(answers::add);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, dialog).commitNow();

        ((CheckBox) activity.findViewById(R.id.checkBoxIUnderstand)).performClick();
        // Read with a default of false, so only a stored true passes.
        assertTrue(activity.getSharedPreferences("prefs", 0).getBoolean("deviceTypeUnderstand", false));
        assertEquals(List.of(true), answers);
    }
}
