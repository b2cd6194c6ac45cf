/*
 * Loads native srcp-lib on class initialisation and exposes native init and dispose.
 */
package com.lordetro.devicecommunication;

public class ComponentControlJniJava {

	static{
		System.loadLibrary("srcp-lib");
	}

	public static native int init();

	public static native int dispose();
	
}
