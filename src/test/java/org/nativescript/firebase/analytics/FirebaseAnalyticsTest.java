/*
 * Tests the static FirebaseAnalytics.logEvent overloads against a Mockito mock of the SDK's
 * FirebaseAnalytics. The long, double, String and Bundle-array overloads must each log one event
 * whose Bundle stores the value under a key equal to the event name. The Bundle overload must pass
 * its own Bundle through unchanged. logged captures the Bundle from the single matching logEvent
 * call.
 */
package org.nativescript.firebase.analytics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirebaseAnalyticsTest {
    /**
     * The mock's class is fully qualified because the class under test in this package has the
     * same simple name.
     */
    private final com.google.firebase.analytics.FirebaseAnalytics analytics = mock(com.google.firebase.analytics.FirebaseAnalytics.class);

    private Bundle logged(String eventName) {
        ArgumentCaptor<Bundle> bundle = ArgumentCaptor.forClass(Bundle.class);
        // verify defaults to exactly one call, so it fails if the event was logged zero times or
        // more than once.
        verify(analytics).logEvent(eq(eventName), bundle.capture());
        return bundle.getValue();
    }

    @Test
    public void eachOverloadLogsTheValueUnderTheEventsName() {
        Bundle[] items = {new Bundle()};
        FirebaseAnalytics.logEvent(analytics, "score", 5L);
        FirebaseAnalytics.logEvent(analytics, "ratio", 0.5);
        FirebaseAnalytics.logEvent(analytics, "screen", "home");
        FirebaseAnalytics.logEvent(analytics, "items", items);

        assertEquals(5L, logged("score").getLong("score"));
        assertEquals(0.5, logged("ratio").getDouble("ratio"), 0.0);
        assertEquals("home", logged("screen").getString("screen"));
        // The arrays are compared element by element, and the single Bundle must be the same
        // object.
        assertArrayEquals(items, logged("items").getParcelableArray("items"));
    }

    @Test
    public void bundleIsLoggedAsGiven() {
        Bundle bundle = new Bundle();
        bundle.putString("source", "settings");

        FirebaseAnalytics.logEvent(analytics, "opened", bundle);

        // This requires the same instance, not an equal copy.
        assertSame(bundle, logged("opened"));
    }
}
