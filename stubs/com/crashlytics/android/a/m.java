package com.crashlytics.android.a;

/**
 * Plain stand-in for the analytics SDK's content-view event.
 */
public class m {
    String name;

    public m a(String name) {
        this.name = name;
        return this;
    }
}
