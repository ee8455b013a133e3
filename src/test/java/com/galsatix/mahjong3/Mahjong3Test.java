package com.galsatix.mahjong3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Mahjong3Test {
  static View findGlView(View view) {
    if (view instanceof Cocos2dxGLSurfaceView) return view;
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        View found = findGlView(group.getChildAt(i));
        if (found != null) return found;
      }
    }
    return null;
  }

  @Test
  public void startsWithTheGlViewOnScreenAndGivesTheVersion() {
    Mahjong3 activity = Robolectric.buildActivity(Mahjong3.class).setup().get();

    assertSame(activity, Mahjong3.getActivity());
    View glView = findGlView(activity.getWindow().getDecorView());
    assertTrue(glView != null && glView.isAttachedToWindow());
    assertEquals("1.121", Mahjong3.javaGetVersion());
  }
}
