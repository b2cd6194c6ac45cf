/*
 * Exposes emitEvent to page JavaScript, which forwards name and data to emitEventToNativeScript,
 * an empty method that subclasses can override.
 */
package com.nativescript.webviewinterface;

import android.webkit.JavascriptInterface;

public class WebViewBridgeInterface {
    @JavascriptInterface
    public void emitEvent(String eventName, String eventData) {
        this.emitEventToNativeScript(eventName, eventData);
    }

    public void emitEventToNativeScript(String eventName, String eventData) {
    }
}
