/*
 * Hands the application instance to KeinVpn.init as soon as the process's application object is
 * created.
 */
package com.dorralor.keinradio;

import android.app.Application;

public final class KeinApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        KeinVpn.init(this);
    }
}
