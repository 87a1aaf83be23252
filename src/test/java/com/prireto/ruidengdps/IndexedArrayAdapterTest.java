/*
 * Checks that each row reads as its position from zero, a dot and the step's text, both from
 * getItem and in the view that getView builds.
 */
package com.prireto.ruidengdps;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class IndexedArrayAdapterTest {
    @Test
    public void rowsAreLabelledWithTheirPositionFromZero() {
        IndexedArrayAdapter adapter = new IndexedArrayAdapter(RuntimeEnvironment.getApplication(), R.layout.item_program,
                Arrays.asList(new ProgramStep("ON"), new ProgramStep("GOTO 0")));
        assertEquals("0. ON", adapter.getItem(0));
        // With no view to reuse and no parent, getView builds a fresh row.
        TextView row = (TextView) adapter.getView(1, null, null);
        assertEquals("1. GOTO 0", row.getText().toString());
    }
}
