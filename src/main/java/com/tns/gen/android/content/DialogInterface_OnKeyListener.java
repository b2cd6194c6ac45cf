/*
 * Dialog key listener that sends dialog, key code and key event to the runtime's onKey and returns
 * the runtime's reply as the result.
 */
package com.tns.gen.android.content;

public class DialogInterface_OnKeyListener implements com.tns.NativeScriptHashCodeProvider, android.content.DialogInterface.OnKeyListener {

	public DialogInterface_OnKeyListener() {
		com.tns.Runtime.initInstance(this);
	}

	public  boolean onKey(android.content.DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
		java.lang.Object[] args = new java.lang.Object[3];
		args[0] = dialog;
		args[1] = keyCode;
		args[2] = event;
		// The reply is cast to Boolean and then unboxed, so a null reply throws
		// NullPointerException and a non-Boolean reply throws ClassCastException.
		return (java.lang.Boolean)com.tns.Runtime.callJSMethod(this, "onKey", boolean.class, args);
	}

	public int hashCode__super() {
		return super.hashCode();
	}

	public boolean equals__super(java.lang.Object other) {
		return super.equals(other);
	}
}
