/*
 * Text span that affects both layout metrics and drawing, sending updateMeasureState and
 * updateDrawState with the TextPaint to the runtime by name. Neither method calls the base
 * implementation.
 */
package com.tns.gen.android.text.style;

public class MetricAffectingSpan_vendor_2_2240593_BaselineAdjustedSpanImpl extends android.text.style.MetricAffectingSpan implements com.tns.NativeScriptHashCodeProvider {

	public MetricAffectingSpan_vendor_2_2240593_BaselineAdjustedSpanImpl() {
		com.tns.Runtime.initInstance(this);
	}

	/**
	 * Android calls this when text is measured and updateDrawState when it is drawn, so both hooks
	 * receive the paint separately.
	 */
	public  void updateMeasureState(android.text.TextPaint paint) {
		java.lang.Object[] args = new java.lang.Object[1];
		args[0] = paint;
		com.tns.Runtime.callJSMethod(this, "updateMeasureState", void.class, args);
	}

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
