package com.crashlytics.android.c;

/**
 * Plain stand-in for the analytics SDK's core kit: only whether it is enabled.
 */
public class l {
    final boolean enabled;

    private l(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public static class a_2 {
        private boolean enabled = true;

        public a_2 a(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public l a() {
            return new l(enabled);
        }
    }
}
