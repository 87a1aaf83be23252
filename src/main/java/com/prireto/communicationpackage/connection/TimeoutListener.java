/*
 * Told by ConnectionDriver when inactivity exceeds its limit and when activity resets the timer.
 */
package com.prireto.communicationpackage.connection;

public interface TimeoutListener {
    void onElapsed(long elapsedMs);

    void onReset();
}
