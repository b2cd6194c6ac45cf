/*
 * Android dialog whose back-press and detach-from-window callbacks each send an empty argument
 * array, by method name, to com.tns.Runtime.callJSMethod. Each of the three constructors registers
 * the new instance through com.tns.Runtime.initInstance.
 */
package com.tns.gen.android.app;

public class Dialog_vendor_2_2255179_DialogImpl extends android.app.Dialog implements com.tns.NativeScriptHashCodeProvider {

	public Dialog_vendor_2_2255179_DialogImpl(android.content.Context context) {
		super(context);
		// Java requires the super call to come first, so registration with the runtime happens
		// only after the base Dialog has been built.
		com.tns.Runtime.initInstance(this);
	}

	public Dialog_vendor_2_2255179_DialogImpl(android.content.Context context, int themeResId) {
		super(context, themeResId);
		com.tns.Runtime.initInstance(this);
	}

	protected Dialog_vendor_2_2255179_DialogImpl(android.content.Context context, boolean cancelable, android.content.DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		com.tns.Runtime.initInstance(this);
	}

	public  void onBackPressed() {
		java.lang.Object[] args = new java.lang.Object[0];
		com.tns.Runtime.callJSMethod(this, "onBackPressed", void.class, args);
	}

	public  void onDetachedFromWindow() {
		java.lang.Object[] args = new java.lang.Object[0];
		com.tns.Runtime.callJSMethod(this, "onDetachedFromWindow", void.class, args);
	}

	/**
	 * Returns the inherited hashCode directly, without going through any override.
	 */
	public int hashCode__super() {
		return super.hashCode();
	}

	public boolean equals__super(java.lang.Object other) {
		return super.equals(other);
	}
}
