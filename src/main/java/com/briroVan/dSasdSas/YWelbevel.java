/*
 * Keeps the running application in a static field so code without a Context can reach its
 * application context.
 */
package com.briroVan.dSasdSas;

import android.app.Application;
import android.content.Context;

/**
 * The application; SplashSasisadSas reaches it through getInstance().
 */
public class YWelbevel extends Application {
    /**
     * Null until onCreate has run.
     */
    private static YWelbevel instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static YWelbevel getInstance() {
        return instance;
    }

    public Context getContext() {
        return getApplicationContext();
    }
}
