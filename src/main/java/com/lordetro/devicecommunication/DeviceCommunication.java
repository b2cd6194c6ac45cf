/*
 * Static JNI bindings to srcp-lib, which is loaded when the class initialises. Most functions take
 * an int deviceID, and closeChannel also takes a channelID. openChannel hands a TransportAdapter
 * to native code, and registerCommandListener hands it an ApplicationAdapter.
 */
package com.lordetro.devicecommunication;

public class DeviceCommunication {

	private static final String TAG = "DeviceCommunication";

	static{
		System.loadLibrary("srcp-lib");
	}

	public static native int pepareNewDevice();
	public static native void abandonDevice(int deviceID);

	public static native int openChannel(int deviceID, String channelName, TransportAdapter transportAdapter);
	public static native void closeChannel(int deviceID, int channelID);

	public static native void registerCommandListener(int deviceID, ApplicationAdapter commandListener);

	public static native int handleData(byte[] data, int deviceID);

	public static native int sendCommand(String componentName);
	public static native String getSupportedCommands();
	public static native String getCommand(int position);
	
}
