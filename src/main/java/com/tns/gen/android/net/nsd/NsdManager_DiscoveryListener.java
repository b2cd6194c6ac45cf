/*
 * Network service discovery listener whose six callbacks each copy their parameters, in
 * declaration order, into a new Object array. Each array is sent under the callback's own name to
 * com.tns.Runtime.callJSMethod, and nothing is returned. The two failure callbacks carry the
 * service type plus an int error code, autoboxed to Integer. The started, stopped, found and lost
 * events carry a single value.
 */
package com.tns.gen.android.net.nsd;

public class NsdManager_DiscoveryListener implements com.tns.NativeScriptHashCodeProvider, android.net.nsd.NsdManager.DiscoveryListener {

	public NsdManager_DiscoveryListener() {
		// The constructor finishes registration before the object can be handed to NsdManager.
		com.tns.Runtime.initInstance(this);
	}

	public  void onStartDiscoveryFailed(java.lang.String serviceType, int errorCode) {
		java.lang.Object[] args = new java.lang.Object[2];
		args[0] = serviceType;
		// Autoboxed to Integer in slot 1; the stop-failure callback below uses the same layout.
		args[1] = errorCode;
		com.tns.Runtime.callJSMethod(this, "onStartDiscoveryFailed", void.class, args);
	}

	public  void onStopDiscoveryFailed(java.lang.String serviceType, int errorCode) {
		java.lang.Object[] args = new java.lang.Object[2];
		args[0] = serviceType;
		args[1] = errorCode;
		com.tns.Runtime.callJSMethod(this, "onStopDiscoveryFailed", void.class, args);
	}

	public  void onDiscoveryStarted(java.lang.String serviceType) {
		java.lang.Object[] args = new java.lang.Object[1];
		args[0] = serviceType;
		com.tns.Runtime.callJSMethod(this, "onDiscoveryStarted", void.class, args);
	}

	public  void onDiscoveryStopped(java.lang.String serviceType) {
		java.lang.Object[] args = new java.lang.Object[1];
		args[0] = serviceType;
		com.tns.Runtime.callJSMethod(this, "onDiscoveryStopped", void.class, args);
	}

	/**
	 * Found and lost events pass the NsdServiceInfo object itself, not the service type string.
	 */
	public  void onServiceFound(android.net.nsd.NsdServiceInfo serviceInfo) {
		java.lang.Object[] args = new java.lang.Object[1];
		args[0] = serviceInfo;
		com.tns.Runtime.callJSMethod(this, "onServiceFound", void.class, args);
	}

	public  void onServiceLost(android.net.nsd.NsdServiceInfo serviceInfo) {
		java.lang.Object[] args = new java.lang.Object[1];
		args[0] = serviceInfo;
		com.tns.Runtime.callJSMethod(this, "onServiceLost", void.class, args);
	}

	/**
	 * Direct access to the inherited hashCode and equals, bypassing any override.
	 */
	public int hashCode__super() {
		return super.hashCode();
	}

	public boolean equals__super(java.lang.Object other) {
		return super.equals(other);
	}
}
