/*
 * Robolectric tests of the over-scroll limits of BounceHorizontalScrollView and
 * BounceVerticalScrollView. During a touch, the over-scroll limit on the view's own axis is a
 * third of the screen size, and the other axis keeps the limit the caller passes. After the touch
 * ends, the limit shrinks along a decelerating curve over the platform's medium animation time.
 * The tests advance the main looper by half of that time and then by a full one. After each
 * advance they compare the clamped scroll with the value the limit helper predicts.
 */
package com.lordetro.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.util.DisplayMetrics;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BounceScrollViewTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final DisplayMetrics display = application.getResources().getDisplayMetrics();
    /**
     * This is the release animation length in ms, which the looper advances are measured against.
     */
    private final int animTime = application.getResources().getInteger(android.R.integer.config_mediumAnimTime);

    /** The over-scroll limit left after ms of the release animation, as the platform clamps it. */
    private static int limit(int full, long ms, int animTime) {
        // ms/animTime is the elapsed fraction, and the interpolator turns it into progress capped
        // at 1. For example, at half time the default DecelerateInterpolator gives 1-(1-0.5)^2 =
        // 0.75, so a full limit of 360 px keeps 360 - 270 = 90.
        float pct = Math.min(1f, new android.view.animation.DecelerateInterpolator().getInterpolation((float) ms / animTime));
        // The cast truncates the part that has shrunk away, so any fraction stays in the remaining
        // limit. Once pct reaches 1, nothing is left.
        return full - (int) (full * pct);
    }

    @Test
    public void horizontalLimitIsAThirdOfTheWidthAndShrinksAfterRelease() {
        BounceHorizontalScrollView view = new BounceHorizontalScrollView(application);
        int full = display.widthPixels / 3;

        // Far past the start: the platform clamps the scroll to the limit it is handed.
        view.overScrollBy(-10000, -50, 0, 0, 0, 0, 0, 20, true);
        assertEquals(-full, view.getScrollX());
        assertEquals("the vertical limit passes through", -20, view.getScrollY());

        // Half the animation passes after the touch ends, and the next non-touch call is clamped
        // to the shrunk limit.
        ShadowLooper.idleMainLooper(animTime / 2, TimeUnit.MILLISECONDS);
        view.overScrollBy(-10000, 0, 0, 0, 0, 0, 0, 0, false);
        assertEquals(-limit(full, animTime / 2, animTime), view.getScrollX());
        // A further full animation time elapses, so the limit is 0 and the scroll returns to the
        // start.
        ShadowLooper.idleMainLooper(animTime, TimeUnit.MILLISECONDS);
        view.overScrollBy(-10000, 0, 0, 0, 0, 0, 0, 0, false);
        assertEquals(0, view.getScrollX());
    }

    @Test
    public void verticalLimitIsAThirdOfTheHeightAndShrinksAfterRelease() {
        BounceVerticalScrollView view = new BounceVerticalScrollView(application);
        int full = display.heightPixels / 3;

        // This mirrors the horizontal case with the axes swapped: deltaY hits the height-based
        // limit, and maxOverScrollX 20 passes through.
        view.overScrollBy(-50, -10000, 0, 0, 0, 0, 20, 0, true);
        assertEquals(-full, view.getScrollY());
        assertEquals("the horizontal limit passes through", -20, view.getScrollX());

        ShadowLooper.idleMainLooper(animTime / 2, TimeUnit.MILLISECONDS);
        view.overScrollBy(0, -10000, 0, 0, 0, 0, 0, 0, false);
        assertEquals(-limit(full, animTime / 2, animTime), view.getScrollY());
        ShadowLooper.idleMainLooper(animTime, TimeUnit.MILLISECONDS);
        view.overScrollBy(0, -10000, 0, 0, 0, 0, 0, 0, false);
        assertEquals(0, view.getScrollY());
    }
}
