/*
 * Stand-in for Firebase's app (the Firebase services are not part of this project): one app for
 * the application it was initialised with, holding that app's remote config.
 */
package com.google.firebase;

import android.content.Context;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class FirebaseApp {
    private static FirebaseApp instance;
    private final Context applicationContext;
    private FirebaseRemoteConfig remoteConfig;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (instance == null || instance.applicationContext != applicationContext) {
            instance = new FirebaseApp(applicationContext);
        }
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public synchronized FirebaseRemoteConfig getRemoteConfig() {
        if (remoteConfig == null) {
            remoteConfig = new FirebaseRemoteConfig(this);
        }
        return remoteConfig;
    }
}
