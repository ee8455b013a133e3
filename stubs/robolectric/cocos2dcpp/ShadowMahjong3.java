/*
 * Stand-in for the native methods of com.galsatix.mahjong3.Mahjong3 that cocos2dcpp implements:
 * each call goes to NativeCalls.
 */
package cocos2dcpp;

import com.galsatix.mahjong3.Mahjong3;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(Mahjong3.class)
public class ShadowMahjong3 extends ShadowActivity {
    @Implementation
    protected static void cppUpdatePromo(String url, String promoText) {
        NativeCalls.record("cppUpdatePromo", url, promoText);
    }

    @Implementation
    protected static void cppAdsShowed(float adHeight) {
        NativeCalls.record("cppAdsShowed", adHeight);
    }

    @Implementation
    protected static void cppGameCircleInited() {
        NativeCalls.record("cppGameCircleInited");
    }
}
