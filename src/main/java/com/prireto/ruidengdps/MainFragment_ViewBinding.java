/*
 * Binds and releases MainFragment's view fields. The constructor looks up each view by id in the
 * inflated layout and casts it to the field's type, and unbind sets each of those fields back to
 * null. ButterKnife.bind in MainFragment finds this class by its name, the target class name plus
 * _ViewBinding, so the fields handled here must match the @BindView fields there. adView is not
 * among them because MainFragment looks it up itself.
 */
package com.prireto.ruidengdps;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jjoe64.graphview.GraphView;

import it.beppi.knoblibrary.Knob;

public class MainFragment_ViewBinding implements Unbinder {
    private MainFragment target;

    /**
     * findRequiredViewAsType fails with a message naming the field when an id is missing or the
     * view has another type, so a layout change that breaks a binding shows up at bind time.
     */
    public MainFragment_ViewBinding(MainFragment target, View source) {
        this.target = target;

        target.titleText = Utils.findRequiredViewAsType(source, R.id.titleText, "field 'titleText'", TextView.class);
        target.textViewVoltage = Utils.findRequiredViewAsType(source, R.id.textViewVoltage, "field 'textViewVoltage'", TextView.class);
        target.textViewCurrent = Utils.findRequiredViewAsType(source, R.id.textViewCurrent, "field 'textViewCurrent'", TextView.class);
        target.textViewWatts = Utils.findRequiredViewAsType(source, R.id.textViewWatts, "field 'textViewWatts'", TextView.class);
        target.textViewInputVoltage = Utils.findRequiredViewAsType(source, R.id.textViewInputVoltage, "field 'textViewInputVoltage'", TextView.class);
        target.textViewVoltageCurrentSetpoint = Utils.findRequiredViewAsType(source, R.id.textViewVoltageCurrentSetpoint, "field 'textViewVoltageCurrentSetpoint'", TextView.class);
        target.imageViewLock = Utils.findRequiredViewAsType(source, R.id.imageViewLock, "field 'imageViewLock'", ImageView.class);
        target.imageViewState = Utils.findRequiredViewAsType(source, R.id.imageViewState, "field 'imageViewState'", ImageView.class);
        target.imageViewPowerState = Utils.findRequiredViewAsType(source, R.id.imageViewPowerState, "field 'imageViewPowerState'", ImageView.class);
        target.textViewCCCV = Utils.findRequiredViewAsType(source, R.id.textViewCCCV, "field 'textViewCCCV'", TextView.class);
        target.graphVoltage = Utils.findRequiredViewAsType(source, R.id.graphVoltage, "field 'graphVoltage'", GraphView.class);
        target.graphCurrent = Utils.findRequiredViewAsType(source, R.id.graphCurrent, "field 'graphCurrent'", GraphView.class);
        // The id linearLayout2 feeds the field linearLayoutReadouts; a rename on either side must
        // keep this pair in step with MainFragment's annotation.
        target.linearLayoutReadouts = Utils.findRequiredViewAsType(source, R.id.linearLayout2, "field 'linearLayoutReadouts'", LinearLayout.class);
        target.imageViewRecording = Utils.findRequiredViewAsType(source, R.id.imageViewRecording, "field 'imageViewRecording'", ImageView.class);
        target.knobVoltage = Utils.findRequiredViewAsType(source, R.id.knobVoltage, "field 'knobVoltage'", Knob.class);
        target.knobCurrent = Utils.findRequiredViewAsType(source, R.id.knobCurrent, "field 'knobCurrent'", Knob.class);
        target.graphsLineaLayout = Utils.findRequiredViewAsType(source, R.id.graphsLineaLayout, "field 'graphsLineaLayout'", LinearLayout.class);
        target.linearLayoutKnobs = Utils.findRequiredViewAsType(source, R.id.linearLayoutKnobs, "field 'linearLayoutKnobs'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        MainFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.titleText = null;
        target.textViewVoltage = null;
        target.textViewCurrent = null;
        target.textViewWatts = null;
        target.textViewInputVoltage = null;
        target.textViewVoltageCurrentSetpoint = null;
        target.imageViewLock = null;
        target.imageViewState = null;
        target.imageViewPowerState = null;
        target.textViewCCCV = null;
        target.graphVoltage = null;
        target.graphCurrent = null;
        target.linearLayoutReadouts = null;
        target.imageViewRecording = null;
        target.knobVoltage = null;
        target.knobCurrent = null;
        target.graphsLineaLayout = null;
        target.linearLayoutKnobs = null;
    }
}
