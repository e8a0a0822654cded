package com.brilavik.sdk.thermalprinter;

import java.util.EventListener;

/**
 * Receives the end of a printer discovery.
 */
public interface PrinterListener extends EventListener {

	/**
	 * Called once when a discovery ends.
	 *
	 * @param e event, type 1 when the discovery ended and 2 when it was cancelled.
	 */
	void finishEvent(PrinterEvent e);
}
