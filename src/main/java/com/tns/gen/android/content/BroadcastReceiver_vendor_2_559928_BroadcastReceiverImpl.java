/*
 * Broadcast receiver that passes the context and the intent, in that order, to
 * com.tns.Runtime.callJSMethod under the name onReceive.
 */
package com.tns.gen.android.content;

public class BroadcastReceiver_vendor_2_559928_BroadcastReceiverImpl extends android.content.BroadcastReceiver implements com.tns.NativeScriptHashCodeProvider {

	public BroadcastReceiver_vendor_2_559928_BroadcastReceiverImpl() {
		com.tns.Runtime.initInstance(this);
	}

	public  void onReceive(android.content.Context context, android.content.Intent intent) {
		java.lang.Object[] args = new java.lang.Object[2];
		args[0] = context;
		args[1] = intent;
		com.tns.Runtime.callJSMethod(this, "onReceive", void.class, args);
	}

	/**
	 * Gives direct access to the inherited hashCode, and the next method does the same for equals.
	 */
	public int hashCode__super() {
		return super.hashCode();
	}

	public boolean equals__super(java.lang.Object other) {
		return super.equals(other);
	}
}
