/*
 * A Dialog subclass whose instances live in the NativeScript runtime: each constructor registers
 * the new object through Runtime.initInstance, and the two overridden callbacks forward to
 * JavaScript.
 */
package com.tns.gen.android.app;

public class Dialog_vendor_1_1049167_n extends android.app.Dialog implements com.tns.NativeScriptHashCodeProvider {
	public Dialog_vendor_1_1049167_n(android.content.Context context) {      
		super(context);
		com.tns.Runtime.initInstance(this);
	}

	public Dialog_vendor_1_1049167_n(android.content.Context context, int themeResId) {      
		super(context, themeResId);
		com.tns.Runtime.initInstance(this);
	}

	protected Dialog_vendor_1_1049167_n(android.content.Context context, boolean cancelable, android.content.DialogInterface.OnCancelListener cancelListener) {      
		super(context, cancelable, cancelListener);
		com.tns.Runtime.initInstance(this);
	}

	public void onBackPressed()
	{
		Object[] args = new Object[0];
		// An empty argument array and void return type are passed; the Dialog's own onBackPressed
		// is not called.
		com.tns.Runtime.callJSMethod(this, "onBackPressed", void.class, args);
	}

	public void onDetachedFromWindow()
	{
		Object[] args = new Object[0];
		com.tns.Runtime.callJSMethod(this, "onDetachedFromWindow", void.class, args);
	}

	/**
	 * Gives the runtime the inherited hashCode and equals under separate names.
	 */
	public int hashCode__super()
	{
		return super.hashCode();
	}

	public boolean equals__super(Object other)
	{
		return super.equals(other);
	}

}
