/*
 * Always calls the framework method, with none of the support library's fallback for old API
 * levels.
 */
package android.support.v4.view;

import android.view.View;

/**
 * Stand-in for the one old support-library call GraphView 4.2.2 makes; hands on to the framework.
 */
public class ViewCompat {
    public static void postInvalidateOnAnimation(View view) {
        view.postInvalidateOnAnimation();
    }
}
