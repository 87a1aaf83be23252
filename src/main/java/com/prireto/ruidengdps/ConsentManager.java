/*
 * Decides how an AdView gets filled, using the Google consent SDK. checkConsent asks for the
 * stored consent status of the given publisher ids. A known status loads an ad at once,
 * personalized or not. UNKNOWN loads and shows a consent form, and the form's close handler then
 * loads the ad. The adView and callback from the constructor are shared by both paths; a null
 * adView skips the form and all ad loading.
 */
package com.prireto.ruidengdps;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;

import java.net.MalformedURLException;
import java.net.URL;

public class ConsentManager {

    /**
     * Kept in a field so the loaded listener can call show on the same form it built.
     */
    private ConsentForm consentForm;
    private AdView adView;
    private ConsentCallback callback;

    /**
     * The host implements this; onConsentFormClosed fires only when the user picks the ad-free
     * option, and onConsentStatus fires after each successful status update.
     */
    interface ConsentCallback{
        public void onConsentFormClosed();
        public void onConsentStatus(ConsentStatus consentStatus);
    }

    public ConsentManager(AdView adView, ConsentCallback callback )
    {
        Log.d("aaa", "GDPR: start");

        this.adView=adView;
        this.callback=callback;
    }

    /**
     * The form offers personalized, non-personalized and ad-free choices; load only starts
     * fetching it, and show is called later from onConsentFormLoaded.
     */
    private void showConsentForm(Context context,String privacyLink) {
        URL privacyUrl = null;
        try {

            privacyUrl = new URL(privacyLink);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

         consentForm = new ConsentForm.Builder(context, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        Log.d("aaa", "onConsentFormLoaded: ");
                        consentForm.show();
                    }

                    @Override
                    public void onConsentFormOpened() {
                        Log.d("aaa", "onConsentFormOpened: ");

                    }

                    @Override
                    public void onConsentFormClosed(
                            ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        Log.d("aaa", "onConsentFormClosed: ");

                        // An ad-free choice notifies the callback, but the status switch below
                        // still runs for whatever status the form returned.
                        if (userPrefersAdFree)
                        {
                            if(callback!=null)
                            callback.onConsentFormClosed();
                        }

                        // UNKNOWN after closing means no consent was given, so it is treated like
                        // NON_PERSONALIZED.
                        switch (consentStatus) {
                            case PERSONALIZED:
                                requestAds(true);

                                break;
                            case UNKNOWN:
                            case NON_PERSONALIZED:
                                requestAds(false);

                                break;
                            default:
                                return;
                        }
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {

                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .withAdFreeOption()
                .build();
        consentForm.load();
    }

    //show ads
    private   void requestAds(boolean personalized)
    {
        AdRequest.Builder adRequestBuilder;
        if (personalized) {
            adRequestBuilder = new AdRequest.Builder();
        } else {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            adRequestBuilder = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        AdRequest adRequest = adRequestBuilder.build();

        if (adView!=null) {
            adView.loadAd(adRequest);
        }

    }

    public  void checkConsent(Context context, String[] ids) {
        Log.d("aaa", "checkAdConsent: ");
        Log.d("aaa", "checkAdConsent: in EU");
        ConsentInformation consentInformation = ConsentInformation.getInstance(context);
        // The status arrives later through this listener, and the ad or the form is started only
        // from there.
        consentInformation.requestConsentInfoUpdate(ids, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                if (adView != null) {
                    // For example, a stored NON_PERSONALIZED status skips the form and calls
                    // requestAds(false), which adds the npa extra.
                    switch (consentStatus) {
                        case UNKNOWN:
                            showConsentForm(context, "http://app.example/privacypolicy/privacypolicy_RUIDENGDPS.html");

                            break;
                        case PERSONALIZED:
                            requestAds(true);

                            break;
                        case NON_PERSONALIZED:
                            requestAds(false);

                            break;

                    }
                }

                // Runs even when adView is null, so the host still learns the status.
                if(callback!=null)
                {
                    callback.onConsentStatus(consentStatus);
                }

                Logger.logInfo( "aaa", "onConsentInfoUpdated, Consent Status = " + consentStatus.name());
            }


            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // On failure no ad is loaded and the callback is not called; logInfo discards the
                // message.
                Logger.logInfo( "aaa", "onFailedToUpdateConsentInfo - " + errorDescription);
            }
        });
    }

}
