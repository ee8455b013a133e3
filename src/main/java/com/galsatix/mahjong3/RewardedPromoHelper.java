/*
 * Tracks rewarded cross-promotion offers. load reads a JSON array of {"Package", "Image"} entries
 * from the remote setting or the built-in default, falls back to a hard-coded list on any parse
 * error, and then runs checkRewards. Each GameData keeps offerShown and offerRewarded flags in a
 * SharedPreferences file named by the prefix plus its package. The current offer is the first
 * entry whose app is not installed and not yet rewarded. promoShown marks it as shown, and
 * checkRewards grants the reward through native code once a shown app becomes installed.
 */
package com.galsatix.mahjong3;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RewardedPromoHelper {
    final static String SaveName = "RPH_Data_";
    /**
     * A non-empty remote setting overwrites this static default, so later loads in the same
     * process parse the remote value.
     */
    static String JsonString = "[{\"Package\":\"com.onecwireless.mahjongvillage.google.free\",\"Image\":1},{\"Package\":\"com.onecmobile.sudoku\",\"Image\":2},{\"Package\":\"com.onecwireless.mahjong3.google.free\",\"Image\":1}]";
    private List<GameData> gameDataList = new ArrayList<GameData>();

    public void load() {
        try {
            String JSON = Mahjong3.tagManager_getString("rewarded_crosspromo_settings");
            if (JSON != null && !JSON.isEmpty()) {
                Log.i("Mahjong_RPromo", "rewarded_crosspromo_settings:" + JSON);
                JsonString = JSON;
            }

            JSONArray inArray = new JSONArray(JsonString);
            for (int i = 0; i < inArray.length(); i++) {
                JSONObject jObject = inArray.getJSONObject(i);
                String _Package = jObject.getString("Package");
                int _imageNumber = jObject.getInt("Image");
                // Entries are appended in array order, which sets the priority used by getIndex,
                // getImageNumber and getPackage.
                gameDataList.add(new GameData(_Package, _imageNumber, 0));
            }
        } catch (Exception e) {
            Log.i("Mahjong_RPromo", "Init Error: " + e.getMessage());
            // Partial results are discarded so the fallback list is never mixed with parsed
            // entries.
            gameDataList.clear();
            gameDataList.add(new GameData("com.galsatix.mahjongvillage.google.free", 1, 0));
            gameDataList.add(new GameData("com.onecmobile.sudoku", 2, 0));
            gameDataList.add(new GameData("com.galsatix.mahjong3.google.free", 1, 0));
        }
        checkRewards();
    }

    public void promoShown() {
        int index = getIndex();
        gameDataList.get(index).offerShown = true;
        gameDataList.get(index).save();
        Log.i("Mahjong_RPromo", "Promo Shown:" + gameDataList.get(index).packageName);
    }

    public void checkRewards() {
        // Rewards are not checked until remote settings have loaded.
        if (!Mahjong3.getActivity().remoteSettingsLoaded()) return;
        boolean success;
        for (int i = 0; i < gameDataList.size(); i++) {
            if (Mahjong3.isInstalled(gameDataList.get(i).packageName) && gameDataList.get(i).offerShown && !gameDataList.get(i).offerRewarded) {
                Log.i("Mahjong_RPromo", "Promo Reward!!! :" + gameDataList.get(i).packageName);
                success = Mahjong3.getActivity().cppCrossPromoRewardSuccess();
                // The reward is recorded only when the native call reports success, so a failed
                // grant is retried on the next check.
                if (success) {
                    gameDataList.get(i).offerRewarded = true;
                    gameDataList.get(i).save();
                }
            }
        }
    }

    public int getIndex() {
        for (int i = 0; i < gameDataList.size(); i++) {
            // getImageNumber and getPackage apply the same test in the same order, so all three
            // select the same entry. When no entry qualifies they return -1, -1 and "".
            if (!Mahjong3.isInstalled(gameDataList.get(i).packageName) && !gameDataList.get(i).offerRewarded) {
                return i;
            }
        }
        return -1;
    }

    public int getImageNumber() {
        for (int i = 0; i < gameDataList.size(); i++) {
            if (!Mahjong3.isInstalled(gameDataList.get(i).packageName) && !gameDataList.get(i).offerRewarded) {
                return gameDataList.get(i).imageNumber;
            }
        }
        return -1;
    }

    public String getPackage() {
        for (int i = 0; i < gameDataList.size(); i++) {
            if (!Mahjong3.isInstalled(gameDataList.get(i).packageName) && !gameDataList.get(i).offerRewarded) {
                return gameDataList.get(i).packageName;
            }
        }
        return "";
    }

    class GameData {
        public String packageName;
        public int imageNumber;
        public boolean offerShown;
        public boolean offerRewarded;

        /**
         * Always 0 for entries created by load.
         */
        public int textNumber;

        public GameData(String name, int number, int textNumber) {
            packageName = name;
            imageNumber = number;
            this.textNumber = textNumber;
            // Without an activity the flags default to false, because the preferences can't be
            // read.
            if (Mahjong3.getActivity() != null) {
                offerShown = Mahjong3.getActivity()
                        .getSharedPreferences(SaveName + packageName, 0)
                        .getBoolean("offerShown", false);

                offerRewarded = Mahjong3.getActivity()
                        .getSharedPreferences(SaveName + packageName, 0)
                        .getBoolean("offerRewarded", false);

                Log.i("Mahjong_RPromo", "Load Data: " + name);
                Log.i("Mahjong_RPromo", "imageNumber: " + imageNumber);
                Log.i("Mahjong_RPromo", "_textNumber: " + textNumber);
                Log.i("Mahjong_RPromo", "offerShown: " + offerShown);
                Log.i("Mahjong_RPromo", "offerRewarded: " + offerRewarded);
            } else {
                offerShown = false;
                offerRewarded = false;
            }
        }

        public void save() {
            // commit writes both flags synchronously, and they are read back by the constructor on
            // the next load.
            Mahjong3.getActivity()
                    .getSharedPreferences(SaveName + packageName, 0)
                    .edit()
                    .putBoolean("offerShown", offerShown)
                    .putBoolean("offerRewarded", offerRewarded)
                    .commit();
        }
    }
}
