/*
 * Content observer, built on the given Handler, that sends every onChange overload to the runtime
 * under the single name onChange. The overloads differ only in the shape of the call. They use
 * one, two or three slots, and the three-slot forms differ only in whether slot 1 holds one Uri or
 * a Collection of them, so count and slot types are all that tell them apart.
 */
package com.tns.gen.android.database;

public class ContentObserver_bundle_1_47440_AudioContentObserver extends android.database.ContentObserver implements com.tns.NativeScriptHashCodeProvider {

	public ContentObserver_bundle_1_47440_AudioContentObserver(android.os.Handler handler) {
		super(handler);
		com.tns.Runtime.initInstance(this);
	}

	public  void onChange(boolean selfChange) {
		java.lang.Object[] args = new java.lang.Object[1];
		// The primitive selfChange is autoboxed to Boolean so that it fits the Object array.
		args[0] = selfChange;
		com.tns.Runtime.callJSMethod(this, "onChange", void.class, args);
	}

	public  void onChange(boolean selfChange, android.net.Uri uri) {
		java.lang.Object[] args = new java.lang.Object[2];
		args[0] = selfChange;
		args[1] = uri;
		com.tns.Runtime.callJSMethod(this, "onChange", void.class, args);
	}

	public  void onChange(boolean selfChange, android.net.Uri uri, int flags) {
		java.lang.Object[] args = new java.lang.Object[3];
		args[0] = selfChange;
		args[1] = uri;
		args[2] = flags;
		com.tns.Runtime.callJSMethod(this, "onChange", void.class, args);
	}

	/**
	 * Same layout as the overload above, except that slot 1 carries a Collection of Uris instead
	 * of a single Uri.
	 */
	public  void onChange(boolean selfChange, java.util.Collection<android.net.Uri> uris, int flags) {
		java.lang.Object[] args = new java.lang.Object[3];
		args[0] = selfChange;
		args[1] = uris;
		args[2] = flags;
		com.tns.Runtime.callJSMethod(this, "onChange", void.class, args);
	}

	public int hashCode__super() {
		return super.hashCode();
	}

	public boolean equals__super(java.lang.Object other) {
		return super.equals(other);
	}
}
