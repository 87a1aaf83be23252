package com.crashlytics.android.answers;

/**
 * Plain stand-in for the analytics SDK's content-view event.
 */
public class ContentViewEvent {
    String name;

    public ContentViewEvent putContentName(String name) {
        this.name = name;
        return this;
    }
}
