/*
 * Always wraps a framework EdgeEffect, with no support-library fallback for API levels without
 * one.
 */
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.EdgeEffect;

/**
 * Stand-in for the old support-library EdgeEffectCompat that GraphView 4.2.2 calls; hands on to
 * the framework's EdgeEffect.
 */
public class EdgeEffectCompat {
    private final EdgeEffect edgeEffect;

    public EdgeEffectCompat(Context context) {
        edgeEffect = new EdgeEffect(context);
    }

    public boolean isFinished() {
        return edgeEffect.isFinished();
    }

    public boolean onPull(float deltaDistance) {
        edgeEffect.onPull(deltaDistance);
        return true;
    }

    public boolean onRelease() {
        edgeEffect.onRelease();
        return edgeEffect.isFinished();
    }

    public boolean draw(Canvas canvas) {
        return edgeEffect.draw(canvas);
    }

    public void setSize(int width, int height) {
        edgeEffect.setSize(width, height);
    }
}
