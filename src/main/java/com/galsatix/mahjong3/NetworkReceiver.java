/*
 * Reacts to connectivity broadcasts. When the active network is connected and the game activity
 * exists, it starts a background thread that asks the activity to load a rewarded video; with no
 * connection it does nothing.
 */
package com.galsatix.mahjong3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetworkReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Mahjong3.getActivity()==null) return;
        Log.i("mahjong3", "NetworkReceiver:onReceive");

        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();

        if (netInfo == null || !netInfo.isConnected()) {
            return;
        } else {
            Log.i("mahjong3", "netInfo.isConnected");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.i("mahjong3", "Network Connected");
                    // Fetched again inside the thread, since the activity may be gone by the time
                    // the thread runs.
                    Mahjong3 activity = Mahjong3.getActivity();
                    if(activity!=null) {
                        activity.loadRewardedVideo();
                    }
                }
            }).start();
        }
    }
}
