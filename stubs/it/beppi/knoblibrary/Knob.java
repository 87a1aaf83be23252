/*
 * Touch angle past 30 degrees, divided by the 300 degree sweep, is rounded to a state, and onDraw
 * turns the state back into that angle for the pointer. With 6 states, a touch at 150 degrees
 * gives 120 / 300 = 0.4, and 0.4 × 5 = 2. With fewer than two states, touches change nothing.
 */
package it.beppi.knoblibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the rotary knob widget library: a dial whose position is one of numberOfStates
 * states, spread over a 300 degree sweep with state 0 at the lower left. Dragging or tapping
 * moves it to the state under the finger and tells the listener.
 */
public class Knob extends View {
    private static final float SWEEP = 300f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int numberOfStates = 6;
    private int state;
    private OnStateChanged listener;

    /**
     * Custom XML attributes are not read here, so there are 6 states until setNumberOfStates is
     * called.
     */
    public Knob(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getNumberOfStates() {
        return numberOfStates;
    }

    public void setNumberOfStates(int numberOfStates) {
        this.numberOfStates = numberOfStates;
        if (state > Math.max(0, numberOfStates - 1)) {
            state = Math.max(0, numberOfStates - 1);
        }
        invalidate();
    }

    public int getState() {
        return state;
    }

    public void setOnStateChanged(OnStateChanged listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) {
            return true;
        }
        if (numberOfStates < 2) {
            return true;
        }
        // Angle clockwise from straight down, so the sweep runs from 30 to 330 degrees.
        double dx = event.getX() - getWidth() / 2f;
        double dy = event.getY() - getHeight() / 2f;
        double angle = (Math.toDegrees(Math.atan2(-dx, dy)) + 360) % 360;
        double position = Math.min(Math.max(angle - (360 - SWEEP) / 2, 0), SWEEP) / SWEEP;
        int newState = (int) Math.round(position * (numberOfStates - 1));
        if (newState != state) {
            state = newState;
            invalidate();
            if (listener != null) {
                listener.onState(state);
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) * 0.8f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        canvas.drawCircle(cx, cy, radius, paint);
        double fraction = numberOfStates < 2 ? 0 : state / (double) (numberOfStates - 1);
        double angle = Math.toRadians((360 - SWEEP) / 2 + fraction * SWEEP);
        paint.setColor(Color.rgb(255, 160, 0));
        paint.setStrokeWidth(radius / 8);
        canvas.drawLine(cx, cy, cx - (float) Math.sin(angle) * radius, cy + (float) Math.cos(angle) * radius, paint);
    }

    /**
     * Told the new state after the user moved the knob.
     */
    public interface OnStateChanged {
        void onState(int state);
    }
}
