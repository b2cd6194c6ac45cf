/*
 * Clickable text span whose click and draw-state hooks each send their single argument, a View or
 * a TextPaint, to the runtime by method name.
 */
package com.tns.gen.android.text.style;

public class ClickableSpan_8072_1_824_ClickSpan extends android.text.style.ClickableSpan implements com.tns.NativeScriptHashCodeProvider {

	public ClickableSpan_8072_1_824_ClickSpan() {
		com.tns.Runtime.initInstance(this);
	}

	public  void onClick(android.view.View view) {
		java.lang.Object[] args = new java.lang.Object[1];
		args[0] = view;
		com.tns.Runtime.callJSMethod(this, "onClick", void.class, args);
	}

	/**
	 * super.updateDrawState is not called, so this method does not apply the base span's default
	 * link styling; any change to the paint comes from the forwarded call.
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
