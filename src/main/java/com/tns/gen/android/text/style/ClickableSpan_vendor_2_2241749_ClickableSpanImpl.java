/*
 * Clickable text span that sends onClick with the clicked View, and updateDrawState with the
 * TextPaint, to com.tns.Runtime.callJSMethod under those names.
 */
package com.tns.gen.android.text.style;

public class ClickableSpan_vendor_2_2241749_ClickableSpanImpl extends android.text.style.ClickableSpan implements com.tns.NativeScriptHashCodeProvider {

	public ClickableSpan_vendor_2_2241749_ClickableSpanImpl() {
		com.tns.Runtime.initInstance(this);
	}

	public  void onClick(android.view.View view) {
		java.lang.Object[] args = new java.lang.Object[1];
		args[0] = view;
		com.tns.Runtime.callJSMethod(this, "onClick", void.class, args);
	}

	/**
	 * The base ClickableSpan styling is skipped here because super is not called, so how the paint
	 * looks depends only on the forwarded call.
	 */
	public  void updateDrawState(android.text.TextPaint paint) {
		java.lang.Object[] args = new java.lang.Object[1];
		args[0] = paint;
		com.tns.Runtime.callJSMethod(this, "updateDrawState", void.class, args);
	}

	public int hashCode__super() {
		return super.hashCode();
	}

	public boolean equals__super(java.lang.Object other) {
		return super.equals(other);
	}
}
