/*
 * Stand-in for the game's native library cocos2dcpp (the C++ game is not part of this project):
 * the shadows of the two Mahjong3 classes pass every native call here, which logs it with its
 * arguments under the tag "cocos2dcpp" and keeps it, in order, for a reader.
 */
package cocos2dcpp;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class NativeCalls {
    public static final String TAG = "cocos2dcpp";
    private static final List<String> calls = new ArrayList<>();

    private NativeCalls() {
    }

    static synchronized void record(String method, Object... args) {
        StringBuilder call = new StringBuilder(method).append('(');
        for (int i = 0; i < args.length; i++) {
            call.append(i == 0 ? "" : ", ").append(args[i]);
        }
        String text = call.append(')').toString();
        Log.i(TAG, text);
        calls.add(text);
    }

    /** The calls so far, oldest first, each as "name(arg, ...)". */
    public static synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }

    public static synchronized void clear() {
        calls.clear();
    }
}
