/*
 * Callback for bytes to write, with a length, and for received command strings.
 */
package com.lordetro.devicecommunication;

public interface DeviceCommunicationListener {
	
	void handleDataToWrite(byte[] data, int length);
	
	void handleReceivedCommand(String command);
	
}
