// Stand-in for the MTI "ME" UHF reader's ISO 18000-6C tag commands
// (com.garbevia.tools.devices.minime.CMD_Iso18k6cTagAccess): an inventory round reads the tags in the
// reader's field (see UsbCommunication.presentTag).
package com.garbevia.tools.devices.minime;

import java.util.Collections;
import java.util.List;

public class CMD_Iso18k6cTagAccess {

    public enum Action {
        StartInventory
    }

    /** One inventory round; after setCmd, the number of tags read and the EPC of the first. */
    public static class RFID_18K6CTagInventory extends MtiCmd {

        private static final long ROUND_MS = 200;

        private List<String> mTags = Collections.emptyList();

        public RFID_18K6CTagInventory(UsbCommunication usbCommunication) {
            super(usbCommunication);
        }

        /** Runs the round, blocking for its length; false when the reader is not connected. */
        public boolean setCmd(Action action) {
            if (!mUsbCommunication.isConnected()) {
                return false;
            }
            try {
                Thread.sleep(ROUND_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            mTags = UsbCommunication.takeTags();
            return true;
        }

        public int getTagNumber() {
            return mTags.size();
        }

        public String getTagId() {
            return mTags.isEmpty() ? "" : mTags.get(0);
        }
    }
}
