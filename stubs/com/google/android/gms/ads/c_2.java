package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Plain stand-in for the ad SDK's ad request: the network extras it was built with.
 */
public class c_2 {
    private final Map<Class<?>, Bundle> extras;

    private c_2(Map<Class<?>, Bundle> extras) {
        this.extras = extras;
    }

    public Bundle getNetworkExtras(Class<?> adapter) {
        return extras.get(adapter);
    }

    public static class a_2 {
        private final Map<Class<?>, Bundle> extras = new HashMap<>();

        public a_2 a(Class<?> adapter, Bundle networkExtras) {
            extras.put(adapter, networkExtras);
            return this;
        }

        public c_2 a() {
            return new c_2(new HashMap<>(extras));
        }
    }
}
