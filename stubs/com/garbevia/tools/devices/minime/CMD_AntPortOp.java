// Stand-in for the MTI "ME" UHF reader's antenna-port commands (com.garbevia.tools.devices.minime.CMD_AntPortOp).
package com.garbevia.tools.devices.minime;

public class CMD_AntPortOp {

    /** Sets the antenna's power level; true when the reader took it. */
    public static class RFID_AntennaPortSetPowerLevel extends MtiCmd {

        public RFID_AntennaPortSetPowerLevel(UsbCommunication usbCommunication) {
            super(usbCommunication);
        }

        public boolean setCmd(byte powerLevel) {
            return powerLevel >= 0 && mUsbCommunication.isConnected();
        }
    }
}
