package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Plain stand-in for the ad-consent SDK's consent form: a dialog listing the offered choices
 * (personalized, non-personalized, ad-free); a choice closes it with that answer, and the two
 * ad choices are stored as the consent status.
 */
public class ConsentForm {
    private final Context context;
    private final URL privacyUrl;
    private final ConsentFormListener listener;
    private final List<String> labels = new ArrayList<>();
    private final List<ConsentStatus> answers = new ArrayList<>();

    private ConsentForm(Builder builder) {
        context = builder.context;
        privacyUrl = builder.privacyUrl;
        listener = builder.listener;
        if (builder.personalized) {
            labels.add("Yes, show me relevant ads");
            answers.add(ConsentStatus.PERSONALIZED);
        }
        if (builder.nonPersonalized) {
            labels.add("No, show me ads that are less relevant");
            answers.add(ConsentStatus.NON_PERSONALIZED);
        }
        if (builder.adFree) {
            labels.add("Pay for the ad-free version");
            answers.add(null);
        }
    }

    /** Loads the form; there is nothing to fetch, so it is loaded at once. */
    public void a() {
        if (listener != null) {
            listener.a();
        }
    }

    /** Shows the form. */
    public void b() {
        new AlertDialog.Builder(context)
                .setTitle(privacyUrl == null ? "Ads consent" : "Ads consent (" + privacyUrl + ")")
                .setCancelable(false)
                .setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ConsentStatus answer = answers.get(which);
                        ConsentInformation information = ConsentInformation.getInstance(context);
                        if (answer != null) {
                            information.setConsentStatus(answer);
                        }
                        if (listener != null) {
                            listener.a(information.g(), answer == null);
                        }
                    }
                })
                .show();
        if (listener != null) {
            listener.b();
        }
    }

    public static class Builder {
        private final Context context;
        private final URL privacyUrl;
        private ConsentFormListener listener;
        private boolean personalized;
        private boolean nonPersonalized;
        private boolean adFree;

        public Builder(Context context, URL privacyUrl) {
            this.context = context;
            this.privacyUrl = privacyUrl;
        }

        public Builder a(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder a() {
            personalized = true;
            return this;
        }

        public Builder b() {
            nonPersonalized = true;
            return this;
        }

        public Builder c() {
            adFree = true;
            return this;
        }

        public ConsentForm d() {
            return new ConsentForm(this);
        }
    }
}
