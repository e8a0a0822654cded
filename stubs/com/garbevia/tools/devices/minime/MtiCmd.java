// Stand-in for the common base of the MTI "ME" UHF reader commands (com.garbevia.tools.devices.minime.MtiCmd):
// a command sent over one UsbCommunication.
package com.garbevia.tools.devices.minime;

public abstract class MtiCmd {

    protected final UsbCommunication mUsbCommunication;

    protected MtiCmd(UsbCommunication usbCommunication) {
        mUsbCommunication = usbCommunication;
    }
}
