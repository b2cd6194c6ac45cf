/*
 * Static JNI entry points in srcp-lib, loaded when the class initialises. getInstance lazily
 * creates one instance on its first call, even though every method is static. initConnection takes
 * untyped writer and receiver objects.
 */
package com.lordetro.devicecommunication;

public class DeviceCommunicationWrapper {

	private static  DeviceCommunicationWrapper instance = null;

	static{
		System.loadLibrary("srcp-lib");

	}

	public static DeviceCommunicationWrapper getInstance(){

		if(instance == null){

			instance = new DeviceCommunicationWrapper();

		}
		return instance;

	}

	public static native String stringFromJNI();

	public static native void initConnection(Object deviceCommunicationWriter, Object deviceCommunicationReceiver);

	public static native int sendCommand(String command);

	public static native int handleData(byte[] data,int length);

}
