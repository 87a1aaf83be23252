package com.prireto.ruidengdps;

import android.app.Application;
import android.content.Context;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        // The one-argument call runs only when the check on this context returns false; otherwise
        // startup does nothing more.
        if (com.d.a.a_2.a((Context) this)) {

        } else {
            com.d.a.a_2.a(this);
        }
    }
}
