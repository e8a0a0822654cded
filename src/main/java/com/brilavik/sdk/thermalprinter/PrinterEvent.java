package com.brilavik.sdk.thermalprinter;

import java.util.EventObject;

/**
 * Event passed to PrinterListener. Event type 1: discovery ended, 2: discovery cancelled.
 */
public class PrinterEvent extends EventObject {

	private final int mEventType;

	public PrinterEvent(Object source, int eventType) {
		super(source);
		mEventType = eventType;
	}

	public int getEventType() {
		return mEventType;
	}
}
