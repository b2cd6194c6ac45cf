/*
 * Service resolution listener that sends the resolve success, failure, stop and stop-failure
 * callbacks to com.tns.Runtime.callJSMethod, each under its own name with a new Object array.
 * Every callback puts the NsdServiceInfo in slot 0. The two failure callbacks add an int error
 * code, autoboxed to Integer, in slot 1.
 */
package com.tns.gen.android.net.nsd;

public class NsdManager_ResolveListener implements com.tns.NativeScriptHashCodeProvider, android.net.nsd.NsdManager.ResolveListener {

	public NsdManager_ResolveListener() {
		com.tns.Runtime.initInstance(this);
	}

	public  void onResolveFailed(android.net.nsd.NsdServiceInfo serviceInfo, int errorCode) {
		java.lang.Object[] args = new java.lang.Object[2];
		args[0] = serviceInfo;
		args[1] = errorCode;
		com.tns.Runtime.callJSMethod(this, "onResolveFailed", void.class, args);
	}

	public  void onServiceResolved(android.net.nsd.NsdServiceInfo serviceInfo) {
		java.lang.Object[] args = new java.lang.Object[1];
		args[0] = serviceInfo;
		com.tns.Runtime.callJSMethod(this, "onServiceResolved", void.class, args);
	}

	/**
	 * Stop and stop-failure arrive under separate names, so a completed stop and a failed one
	 * reach different handlers.
	 */
	public  void onResolutionStopped(android.net.nsd.NsdServiceInfo serviceInfo) {
		java.lang.Object[] args = new java.lang.Object[1];
		args[0] = serviceInfo;
		com.tns.Runtime.callJSMethod(this, "onResolutionStopped", void.class, args);
	}

	public  void onStopResolutionFailed(android.net.nsd.NsdServiceInfo serviceInfo, int errorCode) {
		java.lang.Object[] args = new java.lang.Object[2];
		args[0] = serviceInfo;
		args[1] = errorCode;
		com.tns.Runtime.callJSMethod(this, "onStopResolutionFailed", void.class, args);
	}

	public int hashCode__super() {
		return super.hashCode();
	}

	public boolean equals__super(java.lang.Object other) {
		return super.equals(other);
	}
}
