/*
 * Callback for a command string, passed to DeviceCommunication.registerCommandListener.
 */
package com.lordetro.devicecommunication;

public interface ApplicationAdapter {
	
	void onCommandReceived(String command);
	
}
