/*
 * Stand-in for Firebase Remote Config. Its server is the console file remote_config.properties
 * (stubs/resources, or the file named by the system property "remoteconfig.console"). A fetch
 * is served from the cache while the last one is younger than the minimum interval, else it
 * reads the console when the device reports a connected network, and fails without one; it
 * answers on the main looper. activate() makes the fetched values the ones read.
 */
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class FirebaseRemoteConfig {
    private static final String CACHE = "frc_cache";
    private static final String KEY_FETCH_TIME = "lastFetchTime";
    private final Context context;
    private Properties fetched;
    private Properties active = new Properties();

    public FirebaseRemoteConfig(FirebaseApp app) {
        context = app.getApplicationContext();
    }

    public static FirebaseRemoteConfig getInstance() {
        return FirebaseApp.getInstance().getRemoteConfig();
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        Task<Void> task = new Task<>();
        task.complete(true);
        return task;
    }

    public Task<Void> fetch(final long minimumFetchIntervalInSeconds) {
        final Task<Void> task = new Task<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                task.complete(serveFetch(minimumFetchIntervalInSeconds));
            }
        });
        return task;
    }

    private synchronized boolean serveFetch(long minimumFetchIntervalInSeconds) {
        SharedPreferences cache = context.getSharedPreferences(CACHE, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        if (fetched != null && now - cache.getLong(KEY_FETCH_TIME, 0) < minimumFetchIntervalInSeconds * 1000) {
            return true;
        }
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return false;
        }
        String file = System.getProperty("remoteconfig.console");
        try (InputStream in = file != null ? new FileInputStream(file)
                : FirebaseRemoteConfig.class.getResourceAsStream("/remote_config.properties")) {
            Properties values = new Properties();
            values.load(in);
            fetched = values;
        } catch (Exception e) {
            return false;
        }
        cache.edit().putLong(KEY_FETCH_TIME, now).apply();
        return true;
    }

    public synchronized Task<Boolean> activate() {
        if (fetched != null) {
            active = fetched;
        }
        Task<Boolean> task = new Task<>();
        task.complete(true);
        return task;
    }

    public synchronized boolean getBoolean(String key) {
        return Boolean.parseBoolean(active.getProperty(key, "false").trim());
    }

    public synchronized long getLong(String key) {
        try {
            return Long.parseLong(active.getProperty(key, "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
