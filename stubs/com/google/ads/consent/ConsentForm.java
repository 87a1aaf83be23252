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

    /** There is nothing to fetch, so the form is loaded at once. */
    public void load() {
        if (listener != null) {
            listener.onConsentFormLoaded();
        }
    }

    /**
     * The list dialog opens even if load() was never called, and the listener's error callback is
     * never used. The SDK shows its web form only after loading finishes and otherwise reports an
     * error.
     */
    public void show() {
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
                            listener.onConsentFormClosed(information.getConsentStatus(), answer == null);
                        }
                    }
                })
                .show();
        if (listener != null) {
            listener.onConsentFormOpened();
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

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            personalized = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalized = true;
            return this;
        }

        public Builder withAdFreeOption() {
            adFree = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
