/*
 * Fragment that shows an acknowledgement checkbox. Each change of the box is saved as the boolean
 * "deviceTypeUnderstand" in the "prefs" shared preferences and then passed to the listener's
 * understand method. A listener must be set before the box is toggled.
 */
package com.prireto.ruidengdps;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.HashMap;

public final class UnderstandDialogFragment extends androidx.fragment.app.Fragment {

    public final UnderstandListener getListener() {
        return this.listener;
    }

    public final void setListener(UnderstandListener listener) {
        this.listener = listener;
    }

    public UnderstandListener listener;
    private HashMap cachedViews;

    public void clearViews() {


        if (cachedViews!= null)
            this.cachedViews.clear();




    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view =inflater.inflate(R.layout.dialog_i_understand, container, false);
        CheckBox cb = view.findViewById(R.id.checkBoxIUnderstand);


        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton bt, boolean status) {
                SharedPreferences sharedpreferences = null;
                Context context = UnderstandDialogFragment.this.getContext();
                if (context != null) {
                    // MODE_PRIVATE keeps the file private to the app; the "prefs" file and
                    // "deviceTypeUnderstand" key must match wherever the flag is read.
                    sharedpreferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                }

                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putBoolean("deviceTypeUnderstand", status);
                // apply updates the in-memory value at once and writes to disk in the background,
                // so a read right after this already sees the new state.
                editor.apply();
                // The listener gets the same status that was just stored, true when the box is
                // checked.
                UnderstandDialogFragment.this.getListener().understand(status);
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Empties the cached-view map after the view hierarchy has been released.
        this.clearViews();
    }

    public interface UnderstandListener {
        void understand(boolean understood);
    }
}
