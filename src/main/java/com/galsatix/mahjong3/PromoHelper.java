/*
 * Keeps the current cross-promotion text and store link and hands them to native code through
 * Mahjong3.cppUpdatePromo. downloadPromo performs a blocking HTTP fetch on the calling thread and
 * expects a text file whose first line is the link and whose second line is the display text,
 * posting the update to the UI thread. Whether or not the fetch succeeds, RefreshPromoFromList
 * then checks whether the promoted app is already installed. If it is, it swaps in the first entry
 * from the built-in parallel lists that is not installed.
 */
package com.galsatix.mahjong3;

import android.content.pm.PackageManager;
import android.util.Log;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class PromoHelper {
    public static String PromoText = "Mahjong";
    public static String PromoURL = "market://details?id=com.galsatix.mahjong";

    /**
     * The system property promo.url overrides the default location when set.
     */
    private static String TxtURL = System.getProperty("promo.url", "http://promo.example/promo/mahjong3_google_menuitem.txt");

    static String[] PromoTextList = new String[]{"Mahjong", "Solitaire", "Mahjong 2", "Spider Solitaire", "Freecell Solitaire"};
    /**
     * Parallel to PromoTextList: index i gives the display text and package name of the same app,
     * so both arrays must stay the same length and order.
     */
    static String[] PromoPackageList = new String[]{"com.galsatix.mahjong", "com.galsatix.solitaire1.free", "com.galsatix.mahjong2.free", "com.galsatix.spider1.free", "com.galsatix.freecell.free"};


    private static boolean isInstalled(String uri, Mahjong3 context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    static void RefreshPromoFromList(Mahjong3 context) {
        String appPackage;
        if (PromoURL.indexOf("?id=com.galsatix.") > 0) {
            appPackage = PromoURL.substring(PromoURL.indexOf("?id=com.galsatix.") + 4, PromoURL.length());
        } else {
            appPackage = "";
        }

        // The current promo is kept unless its app is already installed. Links without that
        // package prefix give an empty package here.
        if (!isInstalled(appPackage, context)) return;

        for (int i = 0; i < PromoTextList.length; i++) {
            if (!isInstalled(PromoPackageList[i], context)) {
                PromoURL = "market://details?id=" + PromoPackageList[i];
                PromoText = PromoTextList[i];
                // Only the first uninstalled app is used. If every listed app is installed, the
                // promo stays unchanged.
                Mahjong3.cppUpdatePromo(PromoURL, PromoText);
                return;
            }
        }
    }

    public static void downloadPromo(Mahjong3 context) {
        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet request = new HttpGet(TxtURL);
            HttpResponse response = httpClient.execute(request);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                String res = EntityUtils.toString(entity);
                String NRes = res;
                // Removes a fixed six-character prefix when the response starts with it, so the
                // first line parses as the link.
                if (res.startsWith("\u0413\u0407\u0412\u00bb\u0412\u0457")) NRes = res.substring(6);
                String[] array = NRes.split("\r\n");

                // The lines are split on CRLF. A response with fewer than two lines throws, and
                // the exception is handled by the catch below.
                PromoText = array[1];
                PromoURL = array[0];

                if (Mahjong3.TRACE) {
                    Log.i(Mahjong3.TAG, "PromoText: " + PromoText + ", PromoURL: " + PromoURL);
                }

                context.runOnUiThread(
                        new Runnable() {
                            public void run() {
                                Mahjong3.cppUpdatePromo(PromoURL, PromoText);
                            }
                        }
                );
            }

        } catch (Exception e) {
            if (Mahjong3.TRACE) {
                Log.e(Mahjong3.TAG, "Failed downloadPromo", e);
            }
        }

        // Runs on the calling thread after either outcome, so an already-installed promo is
        // replaced even when the download fails.
        RefreshPromoFromList(context);
    }
}
