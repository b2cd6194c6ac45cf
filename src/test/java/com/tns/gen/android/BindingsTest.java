/*
 * Runs each generated binding class's Android callbacks through to script objects and checks what
 * arrives. Each class is registered with Runtime.register, with a function that makes a script
 * object recording every call as Class.method[args] in one shared list. The test then builds each
 * binding and invokes one or two callbacks on it. It expects the recorded list to match the calls
 * exactly, in the order they were made. The script object also returns a value for onKey, and the
 * test asserts that this value comes back to the caller. Registration has to happen before
 * construction, since Runtime.initInstance throws IllegalStateException for a class with no
 * registration.
 */
package com.tns.gen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.view.KeyEvent;
import android.view.View;

import com.tns.Runtime;
import com.tns.gen.android.app.Dialog_vendor_1_1049167_n;
import com.tns.gen.android.app.Dialog_vendor_2_2255179_DialogImpl;
import com.tns.gen.android.content.BroadcastReceiver_vendor_2_559928_BroadcastReceiverImpl;
import com.tns.gen.android.content.DialogInterface_OnKeyListener;
import com.tns.gen.android.database.ContentObserver_bundle_1_47440_AudioContentObserver;
import com.tns.gen.android.location.LocationListener;
import com.tns.gen.android.net.nsd.NsdManager_DiscoveryListener;
import com.tns.gen.android.net.nsd.NsdManager_ResolveListener;
import com.tns.gen.android.text.style.ClickableSpan_8072_1_824_ClickSpan;
import com.tns.gen.android.text.style.ClickableSpan_vendor_2_2241749_ClickableSpanImpl;
import com.tns.gen.android.text.style.MetricAffectingSpan_vendor_2_2240593_BaselineAdjustedSpanImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BindingsTest {
    /**
     * This list is shared by all the script objects and gets one entry per callback, in call
     * order.
     */
    private final List<String> calls = new ArrayList<>();

    /** The script side: each binding class gets a script object that records its calls. */
    private void registerScriptObjects(Class<?>... classes) {
        for (Class<?> javaClass : classes) {
            // Runtime keys registrations by exact class, and initInstance looks up
            // instance.getClass(), so only the listed classes themselves are covered.
            Runtime.register(javaClass, instance -> (method, args) -> {
                // Arrays.asList prints the arguments as [a, b], and calls with no arguments show
                // as [], as in onBackPressed[].
                calls.add(javaClass.getSimpleName() + "." + method + Arrays.asList(args));
                // onKey's second argument is the boxed key code. Answering true only for
                // KEYCODE_BACK makes its two results differ, and every other method gets null.
                return method.equals("onKey") ? (Integer) args[1] == KeyEvent.KEYCODE_BACK : null;
            });
        }
    }

    @Test
    public void callbacksReachTheScriptObjectsMethodsWithTheirArguments() {
        registerScriptObjects(Dialog_vendor_1_1049167_n.class, Dialog_vendor_2_2255179_DialogImpl.class,
                BroadcastReceiver_vendor_2_559928_BroadcastReceiverImpl.class, DialogInterface_OnKeyListener.class,
                ContentObserver_bundle_1_47440_AudioContentObserver.class, LocationListener.class, NsdManager_DiscoveryListener.class,
                NsdManager_ResolveListener.class, ClickableSpan_8072_1_824_ClickSpan.class, ClickableSpan_vendor_2_2241749_ClickableSpanImpl.class,
                MetricAffectingSpan_vendor_2_2240593_BaselineAdjustedSpanImpl.class);
        Application context = RuntimeEnvironment.getApplication();
        Uri uri = Uri.parse("content://media/audio");
        Intent intent = new Intent("action");
        Location location = new Location("gps");
        NsdServiceInfo info = new NsdServiceInfo();
        TextPaint paint = new TextPaint();
        View view = new View(context);

        new Dialog_vendor_1_1049167_n(context).onBackPressed();
        new Dialog_vendor_2_2255179_DialogImpl(context, 0).onDetachedFromWindow();
        new BroadcastReceiver_vendor_2_559928_BroadcastReceiverImpl().onReceive(context, intent);
        DialogInterface_OnKeyListener keys = new DialogInterface_OnKeyListener();
        // KEYCODE_BACK is 4 and KEYCODE_A is 29, which gives the logged onKey[null, 4, null] and
        // onKey[null, 29, null].
        assertTrue(keys.onKey(null, KeyEvent.KEYCODE_BACK, null));
        assertFalse(keys.onKey(null, KeyEvent.KEYCODE_A, null));
        // The observer needs a Handler, and the main looper's is enough because onChange is called
        // directly here.
        ContentObserver_bundle_1_47440_AudioContentObserver observer = new ContentObserver_bundle_1_47440_AudioContentObserver(new Handler(Looper.getMainLooper()));
        observer.onChange(true);
        // This overload adds a Uri and a flags value, and all three are logged as [false, uri, 4].
        observer.onChange(false, uri, 4);
        LocationListener locations = new LocationListener();
        locations.onLocationChanged(location);
        locations.onProviderDisabled("gps");
        NsdManager_DiscoveryListener discovery = new NsdManager_DiscoveryListener();
        // The failure codes 3 and 4 are only passed through and logged as numbers.
        discovery.onStartDiscoveryFailed("_http._tcp", 3);
        discovery.onServiceFound(info);
        new NsdManager_ResolveListener().onResolveFailed(info, 4);
        new ClickableSpan_8072_1_824_ClickSpan().onClick(view);
        new ClickableSpan_vendor_2_2241749_ClickableSpanImpl().updateDrawState(paint);
        new MetricAffectingSpan_vendor_2_2240593_BaselineAdjustedSpanImpl().updateMeasureState(paint);

        // List equality fails if any callback is missed, duplicated or reordered. Object arguments
        // appear through their toString, which is why the expected strings are built from the same
        // objects.
        assertEquals(List.of("Dialog_vendor_1_1049167_n.onBackPressed[]", "Dialog_vendor_2_2255179_DialogImpl.onDetachedFromWindow[]",
                "BroadcastReceiver_vendor_2_559928_BroadcastReceiverImpl.onReceive[" + context + ", " + intent + "]",
                "DialogInterface_OnKeyListener.onKey[null, 4, null]", "DialogInterface_OnKeyListener.onKey[null, 29, null]",
                "ContentObserver_bundle_1_47440_AudioContentObserver.onChange[true]",
                "ContentObserver_bundle_1_47440_AudioContentObserver.onChange[false, " + uri + ", 4]",
                "LocationListener.onLocationChanged[" + location + "]", "LocationListener.onProviderDisabled[gps]",
                "NsdManager_DiscoveryListener.onStartDiscoveryFailed[_http._tcp, 3]", "NsdManager_DiscoveryListener.onServiceFound[" + info + "]",
                "NsdManager_ResolveListener.onResolveFailed[" + info + ", 4]", "ClickableSpan_8072_1_824_ClickSpan.onClick[" + view + "]",
                "ClickableSpan_vendor_2_2241749_ClickableSpanImpl.updateDrawState[" + paint + "]",
                "MetricAffectingSpan_vendor_2_2240593_BaselineAdjustedSpanImpl.updateMeasureState[" + paint + "]"), calls);
    }
}
