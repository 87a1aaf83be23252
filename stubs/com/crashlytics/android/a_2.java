package com.crashlytics.android;

import com.crashlytics.android.c.l;

/**
 * Plain stand-in for the analytics SDK's kit, built around its core kit.
 */
public class a_2 {
    private final l core;

    private a_2(l core) {
        this.core = core;
    }

    public boolean isEnabled() {
        return core != null && core.isEnabled();
    }

    public static class a_3 {
        private l core;

        public a_3 a(l core) {
            this.core = core;
            return this;
        }

        public a_2 a() {
            return new a_2(core);
        }
    }
}
