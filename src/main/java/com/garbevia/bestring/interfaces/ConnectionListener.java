package com.garbevia.bestring.interfaces;

/**
 * Told about the state of the network connections.
 */
public interface ConnectionListener {
	/** @param status bit 1 = WiFi up, bit 2 = internet/server up (3 means every connection is up) */
	void connectionStatus(int status);
}
