package com.crashlytics.android.a;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Plain stand-in for the analytics SDK's custom event: a name and its attributes.
 */
public class n {
    final String name;
    final Map<String, String> attributes = new LinkedHashMap<>();

    public n(String name) {
        this.name = name;
    }

    public n a(String key, String value) {
        attributes.put(key, value);
        return this;
    }
}
