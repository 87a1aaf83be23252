/*
 * Shows live voltage, current and power readings as text, status icons and scrolling voltage and
 * current graphs, and turns user input into commands for a ControlListener. The readings arrive as
 * ProgramStep objects through showState. Input comes from two knobs, tap-to-edit dialogs on the
 * voltage and current readouts, and the power icon. Each input path builds a new ProgramStep and
 * calls onStateCommand if a listener is set. The last step shown is kept in state, which these
 * paths read to fill in the value the user did not change. onCreateView must run before showState,
 * setAdsEnabled or the chart methods, because it binds every view and creates the graph series.
 */
package com.prireto.ruidengdps;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.ImageViewCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdView;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import it.beppi.knoblibrary.Knob;

import java.util.Locale;
import java.util.Scanner;

public class MainFragment extends androidx.fragment.app.Fragment {

    /**
     * Passed to the consent check that setAdsEnabled starts.
     */
    private final String[] adUnitIds = {"pub-0000000000000000"};
    private boolean adsShown;

    @BindView(R.id.imageViewLock)
    ImageView imageViewLock;
    @BindView(R.id.imageViewState)
    ImageView imageViewState;
    @BindView(R.id.imageViewPowerState)
    ImageView imageViewPowerState;
    @BindView(R.id.textViewVoltage)
    TextView textViewVoltage;
    @BindView(R.id.textViewCurrent)
    TextView textViewCurrent;
    @BindView(R.id.textViewWatts)
    TextView textViewWatts;
    @BindView(R.id.textViewInputVoltage)
    TextView textViewInputVoltage;
    @BindView(R.id.textViewVoltageCurrentSetpoint)
    TextView textViewVoltageCurrentSetpoint;

    @BindView(R.id.graphVoltage)
    GraphView graphVoltage;
    @BindView(R.id.graphCurrent)
    GraphView graphCurrent;

    private AdView adView;

    /**
     * Created in onCreateView and stay null until then; showState appends one point to each of
     * them per update.
     */
    private LineGraphSeries<DataPoint> voltageSeries;
    private LineGraphSeries<DataPoint> currentSeries;
    private LineGraphSeries<DataPoint> wattsSeries;

    /**
     * Flipped on every showState update, so whatever is keyed to it alternates between updates:
     * the trailing dot on the setpoint line and the recording icon.
     */
    private boolean blinkState;

    /**
     * Receives every command built in this fragment; while it is null, commands are dropped,
     * though the knob log line is still written.
     */
    ControlListener listener;
    /**
     * Last step passed to showState; it starts as a default step so the knob resend check, the
     * dialogs and the power toggle have values before the first update.
     */
    ProgramStep state = new ProgramStep();
    @BindView(R.id.imageViewRecording)
    ImageView imageViewRecording;
    /**
     * Set through setRecording; while it is true the recording icon blinks with blinkState,
     * otherwise the icon stays invisible.
     */
    private boolean recording;
    @BindView(R.id.titleText)
    TextView titleText;
    @BindView(R.id.textViewCCCV)
    TextView textViewCCCV;
    @BindView(R.id.linearLayout2)
    LinearLayout linearLayoutReadouts;

    /**
     * X coordinate for the next graph point; it grows by one per showState call and nothing in
     * this class resets it.
     */
    private long sampleIndex;

    @BindView(R.id.knobVoltage)
    Knob knobVoltage;
    @BindView(R.id.knobCurrent)
    Knob knobCurrent;
    @BindView(R.id.graphsLineaLayout)
    LinearLayout graphsLineaLayout;
    @BindView(R.id.linearLayoutKnobs)
    LinearLayout linearLayoutKnobs;
    /**
     * Main-thread handler that runs the delayed knob resend and the title updates.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Time before which hidden knobs may not send again; the starting value 0 lets the first
     * change through at once.
     */
    private long lastKnobUpdate = 0l;
    /**
     * Throttle window in milliseconds, added to the current time after each knob send.
     */
    private int knobDelayMs = 1000;


    /**
     * Callers pass knob states already divided by 10. The values are wrapped in a ProgramStep
     * whose third argument is 100, where the dialogs pass 0, and handed to the listener if one is
     * set; the log line is written either way.
     */
    private void dispatchKnobValues(float volts, float current) {
        ProgramStep s = new ProgramStep(volts, current, 100);
        if (listener != null) {
            listener.onStateCommand(s);
        }
        Logger.logInfo("aaa", "knob V=" + volts + " U=" + current);
    }

    /**
     * Exactly one of the graphs panel and the knobs panel is visible afterwards, and the title's
     * left and right icons are set to match the panel now shown; the view argument is not used.
     */
    private void toggleGraphsAndKnobs(View view) {
        if (graphsLineaLayout.getVisibility() == View.VISIBLE) {
            graphsLineaLayout.setVisibility(View.GONE);
            linearLayoutKnobs.setVisibility(View.VISIBLE);
            titleText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.kn, 0, R.drawable.kn, 0);
        } else {
            graphsLineaLayout.setVisibility(View.VISIBLE);
            linearLayoutKnobs.setVisibility(View.GONE);
            titleText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.g, 0, R.drawable.g, 0);
        }
    }

    /**
     * Only moves the visible window back to its start ranges: voltage 0 to 30, current 0 to 5, and
     * 0 to 200 on x for both graphs. Manual bounds, zoom and scroll were already turned on in
     * onCreateView.
     */
    public void configureViewports() {
        // reset the viewport bounds of both graphs
        graphVoltage.getViewport().setMinY(0);
        graphVoltage.getViewport().setMaxY(30);
        graphVoltage.getViewport().setMinX(0);
        graphVoltage.getViewport().setMaxX(200);

        graphCurrent.getViewport().setMinY(0);
        graphCurrent.getViewport().setMaxY(5);
        graphCurrent.getViewport().setMinX(0);
        graphCurrent.getViewport().setMaxX(200);

    }

    /**
     * Shows the logged voltage and current graphs, switching away from the knobs when they are
     * shown, with the viewports back at their start ranges.
     */
    public void showLogChart() {
        // Toggling only when the graphs are hidden keeps this call from switching over to the
        // knobs.
        if (graphsLineaLayout.getVisibility() != View.VISIBLE) {
            toggleGraphsAndKnobs(titleText);
        }
        configureViewports();
    }

    public void setListener(ControlListener listener) {
        this.listener = listener;
    }


    /**
     * Needs onCreateView to have run and the fragment to be attached, since it uses the bound
     * views and getActivity().
     */
    public void showState(final ProgramStep step) {
        this.state = step;
        // The voltage knob gets resistance times 10 states, truncated by the int cast; for
        // example, resistance 12.37 gives 123 states. The count is only reset when it changes, so
        // the knob is not reconfigured on every update.
        if (knobVoltage.getNumberOfStates() != (int) (state.resistance * 10)) {
            knobVoltage.setNumberOfStates((int) (state.resistance * 10));
        }

        // Current knob state count: for example, gotoStep 5005 gives (5 * 10) + 1 = 51 states, and
        // the knob handlers divide the state by 10 to get amps.
        if (knobCurrent.getNumberOfStates() != ((state.gotoStep % 10) * 10 + 1)) {
            knobCurrent.setNumberOfStates((state.gotoStep % 10) * 10 + 1);
        }

        // runOnUiThread runs this block at once when already on the main thread and posts it
        // otherwise.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                titleText.setText("");
                blinkState = !blinkState;
                // Formats with the default locale; for example, setpoints 12.5 and 1.2 give "SET:
                // 12.50V   1.200A" followed by a dot or a space that alternates per update.
                textViewVoltageCurrentSetpoint.setText(String.format(Locale.getDefault(), "SET: %.2fV   %.3fA" + (blinkState ? "." : " "), step.voltageSet, step.currentSet));

                imageViewRecording.setVisibility(recording ? (blinkState ? View.VISIBLE : View.INVISIBLE) : View.INVISIBLE);

                textViewVoltage.setText(String.format(Locale.getDefault(), "%.2fV", step.measuredVoltage));
                textViewCurrent.setText(String.format(Locale.getDefault(), "%.3fA", step.measuredCurrent));
                textViewWatts.setText(String.format(Locale.getDefault(), "%.2fW", step.power));
                // The resistance field is what appears as the U-IN reading.
                textViewInputVoltage.setText(String.format(Locale.getDefault(), "U-IN: %.2fV", step.resistance));
                // enabled shows an open lock tinted red; otherwise a closed lock tinted green is
                // shown.
                if (step.enabled) {
                    imageViewLock.setImageResource(R.drawable.ic_lock_open_black_24dp);
                    ImageViewCompat.setImageTintList(imageViewLock, ColorStateList.valueOf(Color.rgb(200, 0, 0)));
                } else {
                    imageViewLock.setImageResource(R.drawable.ic_lock_black_24dp);
                    ImageViewCompat.setImageTintList(imageViewLock, ColorStateList.valueOf(Color.rgb(0, 200, 0)));
                }

                // Only a startVoltageLimit of exactly 0 gives the green done icon; any other value
                // shows the red error icon.
                if (step.startVoltageLimit == 0) {
                    imageViewState.setImageResource(R.drawable.ic_done_black_24dp);
                    ImageViewCompat.setImageTintList(imageViewState, ColorStateList.valueOf(Color.rgb(0, 200, 0)));
                } else {
                    imageViewState.setImageResource(R.drawable.ic_error_black_24dp);
                    ImageViewCompat.setImageTintList(imageViewState, ColorStateList.valueOf(Color.rgb(200, 0, 0)));
                }

                // The same repeat flag also decides which command a tap on the power icon sends.
                if (step.repeat)
                    ImageViewCompat.setImageTintList(imageViewPowerState, ColorStateList.valueOf(Color.rgb(0, 200, 0)));
                else
                    ImageViewCompat.setImageTintList(imageViewPowerState, ColorStateList.valueOf(Color.rgb(200, 0, 0)));

                // Only the value 1 reads as CC; every other value shows CV.
                if (step.startCurrentLimit == 1) {
                    textViewCCCV.setText("CC");
                    textViewCCCV.setTextColor(Color.YELLOW);
                } else {
                    textViewCCCV.setText("CV");
                    textViewCCCV.setTextColor(Color.GREEN);
                }

                // The title was cleared at the start of this block, so setTitle always finds a
                // difference here and posts the model line again on each update.
                setTitle(String.format(Locale.getDefault(), "Model:%d Ver:%d", step.gotoStep, step.stepIndex));

                // appendData scrolls the view to the newest point and keeps at most 1000 points
                // per series.
                voltageSeries.appendData(new DataPoint(sampleIndex, step.measuredVoltage), true, 1000);
                currentSeries.appendData(new DataPoint(sampleIndex, step.measuredCurrent), true, 1000);
                wattsSeries.appendData(new DataPoint(sampleIndex, step.power), true, 1000);

                sampleIndex++;

                // The readouts start hidden in onCreateView and appear with the first update.
                if (linearLayoutReadouts.getVisibility() == View.GONE)
                    linearLayoutReadouts.setVisibility(View.VISIBLE);


            }
        });
    }

    /**
     * The comparison runs on the calling thread and skips the post when the title already shows
     * the same text; the change itself is posted to the main thread.
     */
    public void setTitle(final String title) {
        if (!title.equals(titleText.getText().toString())) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    titleText.setText(title);
                }
            });
        }
    }

    /**
     * Must follow onCreateView, which looks up adView. Hiding only hides the view. Showing also
     * starts a consent check with adUnitIds and, when the consent form closes, calls
     * onAdsConsentReset on the listener if one is set.
     */
    public void setAdsEnabled(boolean show) {
        if (!show) {
            adView.setVisibility(View.GONE);
        } else {
            adView.setVisibility(View.VISIBLE);
            ConsentManager consentManager = new ConsentManager(adView, new ConsentManager.ConsentCallback() {
                @Override
                public void onConsentStatus(ConsentStatus status) {
                }

                @Override
                public void onConsentFormClosed() {
                    if (listener != null) {
                        listener.onAdsConsentReset();
                    }
                }
            });
            consentManager.checkConsent(getActivity(), adUnitIds);
        }
        adsShown = show;
    }

    public void setRecording(boolean b) {
        recording = b;
    }


    /**
     * Implemented by the host to receive output: onStateCommand gets every knob, dialog and
     * power-toggle command, and onAdsConsentReset is called after the consent form closes.
     */
    public interface ControlListener {
        void onStateCommand(ProgramStep step);

        void onAdsConsentReset();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so no layout params from a container are applied to the root.
        View view = inflater.inflate(R.layout.fragment_main_fragment, null);

        // Fills every @BindView field; all view use below depends on this running first.
        ButterKnife.bind(this, view);

        // sends the knob values again once the knobs have settled
        final Runnable knobRunnable = new Runnable() {
            @Override
            public void run() {
                // Resends only when the knobs differ from the last shown setpoints; for example,
                // knob states 125 and 20 mean 12.5 V and 2.0 A, and nothing is sent if state
                // already holds those. The single | evaluates both comparisons but gives the same
                // result as ||.
                if (state.voltageSet != (knobVoltage.getState() / 10.0f) | state.currentSet != knobCurrent.getState() / 10.0f) {
                    dispatchKnobValues(knobVoltage.getState() / 10.0f, knobCurrent.getState() / 10.0f);
                }
            }
        };
        // Starts with zero states until showState sets the real counts from the first reading.
        knobVoltage.setNumberOfStates(0);
        knobVoltage.setOnStateChanged(new Knob.OnStateChanged() {
            @Override
            public void onState(int state) {
                // While the knobs panel is shown every change is sent; while it is hidden, changes
                // go out at most once per knobDelayMs. Each send moves the deadline forward and
                // restarts the 1000 ms resend timer, so after the last movement the final values
                // are sent once more if the readings have not caught up.
                if (linearLayoutKnobs.getVisibility() == View.VISIBLE || lastKnobUpdate < System.currentTimeMillis()) {
                    dispatchKnobValues(knobVoltage.getState() / 10.0f, knobCurrent.getState() / 10.0f);
                    lastKnobUpdate = System.currentTimeMillis() + knobDelayMs;
                    uiHandler.removeCallbacks(knobRunnable);
                    uiHandler.postDelayed(knobRunnable, 1000);
                }
            }
        });

        knobCurrent.setNumberOfStates(0);
        // Same send, throttle and resend logic as the voltage knob, reading both knobs each time.
        knobCurrent.setOnStateChanged(new Knob.OnStateChanged() {
            @Override
            public void onState(int state) {
                if (linearLayoutKnobs.getVisibility() == View.VISIBLE || lastKnobUpdate < System.currentTimeMillis()) {
                    dispatchKnobValues(knobVoltage.getState() / 10.0f, knobCurrent.getState() / 10.0f);
                    lastKnobUpdate = System.currentTimeMillis() + knobDelayMs;
                    uiHandler.removeCallbacks(knobRunnable);
                    uiHandler.postDelayed(knobRunnable, 1000);
                }
            }
        });

        // The graphs panel shows first; tapping the title switches panels.
        linearLayoutKnobs.setVisibility(View.GONE);
        titleText.setOnClickListener((v) -> toggleGraphsAndKnobs(v));
        textViewVoltage.setOnClickListener(new View.OnClickListener() {
            // Fetched once, when this listener is created in onCreateView, and reused for every
            // dialog it opens.
            InputMethodManager inputMethodManager =
                    (InputMethodManager) getContext().getSystemService(
                            Activity.INPUT_METHOD_SERVICE);

            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Set Voltage (V)");
                final EditText text = new EditText(getContext());
                text.setSelectAllOnFocus(true);
                text.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                text.requestFocus();
                // Toggles the soft keyboard on; OK and Cancel toggle it again to close it.
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);

                // Prefilled with two decimals in the default locale, which is also the locale the
                // Scanner below parses with.
                text.setText(String.format(Locale.getDefault(), "%.2f", state.voltageSet));
                text.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                text.setRawInputType(Configuration.KEYBOARD_12KEY);
                builder.setView(text);

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
                        Scanner sc = new Scanner(text.getText().toString());
                        // Text that does not start with a float is dropped without any message;
                        // only the first number is used, so "12.5 V" sends 12.5.
                        if (!sc.hasNextFloat()) {
                            return;
                        }
                        // Keeps the current setpoint from state and replaces only the voltage.
                        ProgramStep pg = new ProgramStep(sc.nextFloat(), state.currentSet, 0);
                        if (listener != null) {
                            listener.onStateCommand(pg);
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    }
                });
                builder.show();
            }
        });
        // Mirrors the voltage dialog; OK keeps the voltage setpoint and replaces only the current.
        textViewCurrent.setOnClickListener(new View.OnClickListener() {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) getContext().getSystemService(
                            Activity.INPUT_METHOD_SERVICE);

            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Set Current (A)");
                final EditText text = new EditText(getContext());
                text.setSelectAllOnFocus(true);
                text.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                text.requestFocus();
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);

                // Prefilled with two decimals while the setpoint line shows three, so 1.234 A
                // appears as 1.23, and pressing OK unchanged sends 1.23.
                text.setText(String.format(Locale.getDefault(), "%.2f", state.currentSet));
                text.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                text.setRawInputType(Configuration.KEYBOARD_12KEY);
                builder.setView(text);

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
                        Scanner sc = new Scanner(text.getText().toString());
                        if (!sc.hasNextFloat()) {
                            return;
                        }
                        ProgramStep pg = new ProgramStep(state.voltageSet, sc.nextFloat(), 0);
                        if (listener != null) {
                            listener.onStateCommand(pg);
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    }
                });
                builder.show();
            }
        });

        imageViewPowerState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProgramStep ps;
                // Sends the opposite of the last reported repeat flag: OFF when it is true, ON
                // otherwise.
                if (state.repeat) {
                    ps = new ProgramStep("OFF");
                } else {
                    ps = new ProgramStep("ON");
                }
                if (listener != null) {
                    listener.onStateCommand(ps);
                }
            }
        });


        titleText.setText("");
        // Kept hidden until showState fills it.
        linearLayoutReadouts.setVisibility(View.GONE);
        // fixed viewport ranges for both graphs
        graphVoltage.getViewport().setYAxisBoundsManual(true);
        graphVoltage.getViewport().setMinY(0);
        graphVoltage.getViewport().setMaxY(30);
        graphVoltage.getViewport().setXAxisBoundsManual(true);
        graphVoltage.getViewport().setMinX(0);
        graphVoltage.getViewport().setMaxX(200);

        // Lets the user zoom and pan both axes; configureViewports later only moves the window
        // back.
        graphVoltage.getViewport().setScalable(true);
        graphVoltage.getViewport().setScrollable(true);
        graphVoltage.getViewport().setScalableY(true);
        graphVoltage.getViewport().setScrollableY(true);
        graphVoltage.getViewport().setScalable(true);
        graphVoltage.getViewport().setScrollable(true);

        graphCurrent.getViewport().setYAxisBoundsManual(true);
        graphCurrent.getViewport().setMinY(0);
        graphCurrent.getViewport().setMaxY(5);
        graphCurrent.getViewport().setXAxisBoundsManual(true);
        graphCurrent.getViewport().setMinX(0);
        graphCurrent.getViewport().setMaxX(200);

        graphCurrent.getViewport().setScalable(true);
        graphCurrent.getViewport().setScrollable(true);
        graphCurrent.getViewport().setScalableY(true);
        graphCurrent.getViewport().setScrollableY(true);
        graphCurrent.getViewport().setScalable(true);
        graphCurrent.getViewport().setScrollable(true);


        // Each series is created and added to its graph here; showState appends to these series.
        voltageSeries = new LineGraphSeries<DataPoint>();
        voltageSeries.setColor(Color.rgb(0, 200, 0));
        graphVoltage.addSeries(voltageSeries);

        currentSeries = new LineGraphSeries<DataPoint>();
        currentSeries.setColor(Color.rgb(200, 200, 0));
        graphCurrent.addSeries(currentSeries);

        wattsSeries = new LineGraphSeries<DataPoint>();
        wattsSeries.setColor(Color.MAGENTA);
        // Looked up directly rather than through the bindings; setAdsEnabled needs it to be set.
        adView = view.findViewById(R.id.adView);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
