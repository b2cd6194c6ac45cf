/*
 * Location listener that sends location updates and provider-disabled notices to the runtime by
 * method name, each packed into a one-slot argument array.
 */
package com.tns.gen.android.location;

public class LocationListener implements com.tns.NativeScriptHashCodeProvider, android.location.LocationListener {

	public LocationListener() {
		com.tns.Runtime.initInstance(this);
	}

	public  void onLocationChanged(android.location.Location location) {
		java.lang.Object[] args = new java.lang.Object[1];
		args[0] = location;
		com.tns.Runtime.callJSMethod(this, "onLocationChanged", void.class, args);
	}

	/**
	 * Shares the name onLocationChanged with the single-Location overload, so only the type in
	 * slot 0, a List rather than a Location, marks a batched update.
	 */
	public  void onLocationChanged(java.util.List<android.location.Location> locations) {
		java.lang.Object[] args = new java.lang.Object[1];
		args[0] = locations;
		com.tns.Runtime.callJSMethod(this, "onLocationChanged", void.class, args);
	}

	public  void onProviderDisabled(java.lang.String provider) {
		java.lang.Object[] args = new java.lang.Object[1];
		args[0] = provider;
		com.tns.Runtime.callJSMethod(this, "onProviderDisabled", void.class, args);
	}

	/**
	 * Returns the inherited hashCode, not one supplied by the runtime.
	 */
	public int hashCode__super() {
		return super.hashCode();
	}

	public boolean equals__super(java.lang.Object other) {
		return super.equals(other);
	}
}
