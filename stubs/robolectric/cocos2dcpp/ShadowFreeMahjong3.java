/*
 * Stand-in for the native methods of com.galsatix.mahjong3.google.free.Mahjong3 that cocos2dcpp
 * implements: each call goes to NativeCalls.
 */
package cocos2dcpp;

import com.galsatix.mahjong3.google.free.Mahjong3;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(Mahjong3.class)
public class ShadowFreeMahjong3 extends ShadowActivity {
    @Implementation
    protected static void cppSetInteger(int value) {
        NativeCalls.record("cppSetInteger", value);
    }

    @Implementation
    protected static void cppSetString(String value) {
        NativeCalls.record("cppSetString", value);
    }
}
