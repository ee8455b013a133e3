/*
 * Stand-in for the Play Games sign-in helper (sign-in services are not part of this project).
 * A sign-in the player starts succeeds when the device reports a connected network; onStart
 * signs in again silently only if the player signed in before, else it reports a failure;
 * onStop disconnects. Results are reported on the main looper.
 */
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public class GameHelper {
    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    private static final String PREFS = "GameHelper";
    private static final String KEY_SIGNED_IN_BEFORE = "signedInBefore";

    private final Activity activity;
    private final GoogleApiClient apiClient = new GoogleApiClient();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private GameHelperListener listener;
    private boolean debugLog;
    private String debugTag = "GameHelper";

    public GameHelper(Activity activity, int clientsToUse) {
        this.activity = activity;
    }

    public void enableDebugLog(boolean enabled, String tag) {
        debugLog = enabled;
        debugTag = tag;
    }

    public void setup(GameHelperListener listener) {
        this.listener = listener;
    }

    public GoogleApiClient getApiClient() {
        return apiClient;
    }

    public boolean isSignedIn() {
        return apiClient.isConnected();
    }

    public void beginUserInitiatedSignIn() {
        signIn(true);
    }

    public void onStart(Activity activity) {
        signIn(preferences().getBoolean(KEY_SIGNED_IN_BEFORE, false));
    }

    public void onStop() {
        apiClient.disconnect();
    }

    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // No sign-in screen of its own is ever started, so no result finishes one.
    }

    private void signIn(final boolean attempt) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                NetworkInfo network = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                        .getActiveNetworkInfo();
                if (attempt && network != null && network.isConnected()) {
                    apiClient.connect();
                    preferences().edit().putBoolean(KEY_SIGNED_IN_BEFORE, true).apply();
                    if (debugLog) Log.d(debugTag, "signed in");
                    listener.onSignInSucceeded();
                } else {
                    if (debugLog) Log.d(debugTag, "sign-in failed");
                    listener.onSignInFailed();
                }
            }
        });
    }

    private SharedPreferences preferences() {
        return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
