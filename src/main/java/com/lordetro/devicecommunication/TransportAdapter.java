/*
 * Callback given bytes to send, passed to DeviceCommunication.openChannel.
 */
package com.lordetro.devicecommunication;

public interface TransportAdapter {
	
	void onSendBytes(byte[] dataToWrite);
	
}
