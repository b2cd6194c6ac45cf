/*
 * Tests two parts of the web view bridge. First, WebView.setScrollEnabled switches scrolling off
 * and back on. Second, WebViewBridgeInterface.emitEvent hands the event name and data to
 * emitEventToNativeScript unchanged. CountingWebView replaces the platform computeScroll with a
 * counter, so the test can tell whether WebView forwarded the call to the platform.
 */
package com.nativescript.webviewinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewTest.CountingWebView.class)
public class WebViewTest {

    /** The platform WebView, counting the flings it is asked to advance. */
    @Implements(android.webkit.WebView.class)
    public static class CountingWebView extends ShadowWebView {
        /**
         * The counter is static, so it is shared by every instance and survives between tests,
         * which is why the test resets it first.
         */
        static int computeScrolls;

        @Implementation
        protected void computeScroll() {
            // This replaces the platform implementation, so no real fling runs; only the call is
            // counted.
            computeScrolls++;
        }
    }

    @Test
    public void scrollingCanBeSwitchedOffAndOnAgain() {
        WebView view = new WebView(RuntimeEnvironment.getApplication());
        CountingWebView.computeScrolls = 0;

        // While scrolling is off, scrollTo leaves the position at 0, computeScroll never reaches
        // the platform, and overScrollBy reports no clamping.
        view.setScrollEnabled(false);
        view.scrollTo(10, 20);
        view.computeScroll();
        assertFalse(view.overScrollBy(100, 0, 0, 0, 0, 0, 0, 0, true));
        assertEquals(0, view.getScrollX());
        assertEquals(0, CountingWebView.computeScrolls);

        // Once scrolling is re-enabled, the same calls go through. A deltaX of 100 against a range
        // of 0 with no over-scroll allowance is clamped, so overScrollBy returns true, and scrollY
        // keeps the 20 from scrollTo.
        view.setScrollEnabled(true);
        view.scrollTo(10, 20);
        view.computeScroll();
        assertTrue(view.overScrollBy(100, 0, 0, 0, 0, 0, 0, 0, true));
        assertEquals(20, view.getScrollY());
        assertEquals(1, CountingWebView.computeScrolls);
    }

    @Test
    public void pageEventsReachTheScriptSide() {
        List<String> events = new ArrayList<>();
        // The anonymous subclass captures whatever emitEvent forwards.
        WebViewBridgeInterface bridge = new WebViewBridgeInterface() {
            @Override
            public void emitEventToNativeScript(String eventName, String eventData) {
                events.add(eventName + " " + eventData);
            }
        };

        bridge.emitEvent("loaded", "{\"page\": 1}");

        assertEquals(List.of("loaded {\"page\": 1}"), events);
    }
}
