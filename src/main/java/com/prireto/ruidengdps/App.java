/*
 * Sets up the application process, installing LeakCanary in every process except LeakCanary's own
 * analyzer process.
 */
package com.prireto.ruidengdps;

import android.app.Application;

import com.squareup.leakcanary.LeakCanary;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        if (LeakCanary.isInAnalyzerProcess(this)) {

        } else {
            LeakCanary.install(this);
        }
    }
}
