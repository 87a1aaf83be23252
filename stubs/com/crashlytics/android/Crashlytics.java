package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

/**
 * Plain stand-in for the analytics SDK's kit, built around its core kit.
 */
public class Crashlytics {
    private final CrashlyticsCore core;

    private Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    public boolean isEnabled() {
        return core != null && core.isEnabled();
    }

    public static class Builder {
        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core);
        }
    }
}
