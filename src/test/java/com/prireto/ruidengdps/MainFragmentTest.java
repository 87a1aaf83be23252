/*
 * Tests MainFragment hosted in a bare AppCompatActivity, with a listener that records every
 * ProgramStep the fragment sends and counts consent resets. States arrive through showState,
 * either built by hand or decoded by DeviceProtocol from a PowerSupply. The tests check readouts,
 * icons, graphs and knobs, then drive dialogs, clicks and touches and check the commands recorded.
 * Where UI work is posted, the tests idle the main looper before checking.
 */
package com.prireto.ruidengdps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;
import com.jjoe64.graphview.GraphView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import bench.PowerSupply;
import it.beppi.knoblibrary.Knob;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {
    /**
     * The commands, in the order the fragment sent them.
     */
    private final List<ProgramStep> commands = new ArrayList<>();
    private int consentResets;
    private AppCompatActivity activity;
    private MainFragment fragment;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        fragment = new MainFragment();
        fragment.setListener(new MainFragment.ControlListener() {
            @Override
            public void onStateCommand(ProgramStep step) {
                commands.add(step);
            }

            @Override
            public void onAdsConsentReset() {
                consentResets++;
            }
        });
        // commitNow attaches the fragment synchronously, so its views exist when each test begins.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    }

    /**
     * What a 5005 reports with 12.5 V and 0.8 A set into 10 ohms: the limit holds it at 8 V, 0.8 A
     * and 6.4 W, with a CC flag of 1. repeat carries the output switch, gotoStep the model and
     * stepIndex the version.
     */
    private static ProgramStep supplyState(boolean outputOn) {
        ProgramStep step = new ProgramStep(12.5f, 0.8f, 0);
        step.measuredVoltage = 8f;
        step.measuredCurrent = 0.8f;
        step.power = 6.4f;
        step.resistance = 24f;
        step.startCurrentLimit = 1;
        step.repeat = outputOn;
        step.gotoStep = 5005;
        step.stepIndex = 14;
        return step;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Searches depth-first and returns the first EditText, or null, so the dialog's field is found
     * without knowing its id.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Clicking the voltage readout opens a dialog, the latest one shown; the text goes into its
     * field, the positive button is pressed, and idling runs whatever the click posted.
     */
    private void enterVoltage(String value) {
        activity.findViewById(R.id.textViewVoltage).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        findEditText(dialog.getWindow().getDecorView()).setText(value);
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showStateFillsTheReadoutsAndGraphs() {
        // The readout panel stays hidden until the first state arrives.
        assertEquals(View.GONE, activity.findViewById(R.id.linearLayout2).getVisibility());
        fragment.showState(supplyState(true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayout2).getVisibility());
        // Voltage and power show two decimals and current three. resistance feeds U-IN,
        // startCurrentLimit 1 shows CC, and the title joins gotoStep and stepIndex.
        assertEquals("8.00V", text(R.id.textViewVoltage));
        assertEquals("0.800A", text(R.id.textViewCurrent));
        assertEquals("6.40W", text(R.id.textViewWatts));
        assertEquals("U-IN: 24.00V", text(R.id.textViewInputVoltage));
        assertTrue(text(R.id.textViewVoltageCurrentSetpoint).startsWith("SET: 12.50V   0.800A"));
        assertEquals("CC", text(R.id.textViewCCCV));
        assertEquals("Model:5005 Ver:14", text(R.id.titleText));
        assertEquals(240, ((Knob) activity.findViewById(R.id.knobVoltage)).getNumberOfStates());
        assertEquals(51, ((Knob) activity.findViewById(R.id.knobCurrent)).getNumberOfStates());
        // After one state, the highest point on the current graph is the 0.8 A measured.
        assertEquals(0.8, fragment.graphCurrent.getSeries().get(0).getHighestValueY(), 0.001);
    }

    /** The supply's state as DeviceProtocol decodes it from the supply stand-in, LOCK set first. */
    private static ProgramStep decodedState(int lock) {
        PowerSupply supply = new PowerSupply(5005, 10);
        // crc covers only the 6 leading values. Its two bytes then follow them in the sent frame,
        // low byte first.
        int[] write = {1, 0x06, 0, 6, 0, lock, 0, 0};
        int crc = DeviceProtocol.crc(write, 6);
        supply.handle(new byte[]{1, 0x06, 0, 6, 0, (byte) lock, (byte) crc, (byte) (crc >> 8)});
        // The same 13-register read that requestState sends, with its CRC already in place.
        byte[] answer = supply.handle(new byte[]{1, 0x03, 0, 0, 0, 13, (byte) 0x84, 0x0F});
        int[] frame = new int[answer.length];
        for (int i = 0; i < answer.length; i++) {
            frame[i] = answer[i] & 0xFF;
        }
        DeviceProtocol protocol = new DeviceProtocol();
        protocol.decode(frame);
        return protocol.getState();
    }

    private int lockIcon() {
        ImageView lock = activity.findViewById(R.id.imageViewLock);
        // Robolectric records which drawable resource the icon was made from.
        return shadowOf(lock.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void padlockIsOpenOnlyWhileTheSupplysKeysAreFree() {
        fragment.showState(decodedState(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_lock_open_black_24dp, lockIcon());
        fragment.showState(decodedState(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_lock_black_24dp, lockIcon());
    }

    @Test
    public void draggingAGraphPastItsEdgeKeepsTheScreen() {
        for (int i = 0; i < 250; i++) {
            fragment.showState(supplyState(true));
        }
        shadowOf(Looper.getMainLooper()).idle();
        GraphView graph = fragment.graphVoltage;
        // A fixed 400 × 300 size, so the touch coordinates below fall in a known area.
        graph.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        graph.layout(0, 0, 400, 300);
        long now = SystemClock.uptimeMillis();
        graph.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 150, 0));
        for (int step = 1; step <= 10; step++) {
            graph.dispatchTouchEvent(MotionEvent.obtain(now, now + 20 * step, MotionEvent.ACTION_MOVE, 100 - 60 * step, 150, 0));
        }
        graph.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, -500, 150, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // After 250 states the viewport still ends at 249, although the drag went ten steps of 60
        // px left, from x 100 to -500.
        assertEquals(249, graph.getViewport().getMaxX(false), 0.001);
    }

    @Test
    public void voltageDialogSendsTheEnteredVoltageWithTheShownCurrent() {
        fragment.showState(supplyState(true));
        enterVoltage("3.3");
        // The voltage comes from the dialog and the current from the shown set point, giving one
        // SET step of 3.3 V and 0.8 A.
        assertEquals(1, commands.size());
        assertEquals("SET", commands.get(0).command);
        assertEquals(3.3f, commands.get(0).voltageSet, 0.001);
        assertEquals(0.8f, commands.get(0).currentSet, 0.001);

        // An empty entry and one that is not a number send nothing.
        enterVoltage("");
        enterVoltage("volts");
        assertEquals(1, commands.size());
    }

    @Test
    public void powerIconSendsTheOppositeOfTheShownOutput() {
        fragment.showState(supplyState(false));
        activity.findViewById(R.id.imageViewPowerState).performClick();
        fragment.showState(supplyState(true));
        activity.findViewById(R.id.imageViewPowerState).performClick();
        // Output off is shown, so the first click asks for ON; once output on is shown, the second
        // asks for OFF.
        assertEquals("ON", commands.get(0).command);
        assertEquals("OFF", commands.get(1).command);
    }

    @Test
    public void titleSwitchesGraphsAndKnobsAndAKnobSendsASetStep() {
        fragment.showState(supplyState(true));
        View graphs = activity.findViewById(R.id.graphsLineaLayout);
        View knobs = activity.findViewById(R.id.linearLayoutKnobs);
        // Knobs start hidden; clicking the title swaps them in for the graphs, and showLogChart
        // swaps back.
        assertEquals(View.GONE, knobs.getVisibility());
        activity.findViewById(R.id.titleText).performClick();
        assertEquals(View.VISIBLE, knobs.getVisibility());
        assertEquals(View.GONE, graphs.getVisibility());

        Knob knob = activity.findViewById(R.id.knobVoltage);
        // The knob gets 200 × 200 pixels, and a press at (100, 10) near its top edge moves it off
        // state 0 at once.
        knob.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        knob.layout(0, 0, 200, 200);
        long now = SystemClock.uptimeMillis();
        knob.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        assertTrue(knob.getState() > 0);
        assertEquals("SET", commands.get(0).command);
        // Knob states are tenths of a volt, so a state of 125 would send a SET step of 12.5 V.
        assertEquals(knob.getState() / 10f, commands.get(0).voltageSet, 0.001);

        fragment.showLogChart();
        assertEquals(View.VISIBLE, graphs.getVisibility());
        assertEquals(View.GONE, knobs.getVisibility());
    }

    @Test
    public void adsFollowTheConsentFormAndAdFreeAsksForTheUnlock() {
        AdView adView = activity.findViewById(R.id.adView);
        // Enabling ads shows the ad view and opens the consent form; its item 2 makes the fragment
        // ask the listener for a consent reset.
        fragment.setAdsEnabled(true);
        assertEquals(View.VISIBLE, adView.getVisibility());
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(form).clickOnItem(2);
        assertEquals(1, consentResets);
        // Closed with no consent given: only non-personalized ads.
        assertEquals("1", adView.getLastRequest().getNetworkExtras(AdMobAdapter.class).getString("npa"));

        fragment.setAdsEnabled(true);
        // Item 1 stores NON_PERSONALIZED consent, and the ad request again carries npa "1".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(activity).getConsentStatus());
        assertEquals("1", adView.getLastRequest().getNetworkExtras(AdMobAdapter.class).getString("npa"));

        // With PERSONALIZED consent already stored, the request goes out with no AdMob extras at
        // all, so there is no npa flag.
        ConsentInformation.getInstance(activity).setConsentStatus(ConsentStatus.PERSONALIZED);
        fragment.setAdsEnabled(true);
        assertNull(adView.getLastRequest().getNetworkExtras(AdMobAdapter.class));
        fragment.setAdsEnabled(false);
        assertEquals(View.GONE, adView.getVisibility());
    }
}
