// Stand-in for the ACS smart-card library's Reader (com.acs.smartcard.Reader), which no served package
// has. It plays a USB NFC reader (vendor 0x072F): once opened, with automatic card polling switched on
// by the escape command FF 00 51 FF 00, a tag a run or test lays on it with the stand-in-only
// presentTag fires onStateChange to CARD_PRESENT, and GET DATA (FF CA 00 00) answers its UID plus 90 00.
package com.acs.smartcard;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class Reader {

    public static final int CARD_ABSENT = 1;
    public static final int CARD_PRESENT = 2;
    public static final int CARD_WARM_RESET = 2;
    public static final int PROTOCOL_T0 = 1;
    public static final int PROTOCOL_T1 = 2;

    public interface OnStateChangeListener {
        void onStateChange(int slotNum, int prevState, int currState);
    }

    /** The reader that is open; the one a presented tag lands on. */
    private static volatile Reader sOpenReader;

    private final UsbManager mManager;
    private OnStateChangeListener mListener;
    private UsbDevice mDevice;
    private volatile boolean mPolling;
    private byte[] mUid;

    public Reader(UsbManager manager) {
        mManager = manager;
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        mListener = listener;
    }

    public boolean isSupported(UsbDevice device) {
        return device != null && device.getVendorId() == 0x072F;
    }

    public void open(UsbDevice device) {
        if (!isSupported(device) || !mManager.hasPermission(device)) {
            throw new IllegalArgumentException("cannot open " + device);
        }
        mDevice = device;
        sOpenReader = this;
    }

    public void close() {
        mDevice = null;
        mPolling = false;
        mUid = null;
        if (sOpenReader == this) {
            sOpenReader = null;
        }
    }

    public int control(int slotNum, int controlCode, byte[] in, int inLength, byte[] out, int outLength)
            throws ReaderException {
        if (mDevice == null) {
            throw new ReaderException("reader not open");
        }
        // Escape "set PICC operating parameter": its last byte's bits switch polling for each tag type.
        if (controlCode == 3500 && inLength == 5 && in[0] == (byte) 0xFF && in[2] == 0x51) {
            mPolling = in[3] != 0;
            out[0] = in[3];
            return 1;
        }
        throw new ReaderException("unsupported control code " + controlCode);
    }

    public byte[] power(int slotNum, int action) throws ReaderException {
        tag();
        // Answer to reset: T=0 and T=1 offered, no historical bytes.
        return new byte[]{0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01};
    }

    public int setProtocol(int slotNum, int preferredProtocols) throws ReaderException {
        tag();
        return (preferredProtocols & PROTOCOL_T1) != 0 ? PROTOCOL_T1 : PROTOCOL_T0;
    }

    public int transmit(int slotNum, byte[] send, int sendLength, byte[] recv, int recvLength)
            throws ReaderException {
        byte[] uid = tag();
        if (sendLength >= 4 && send[0] == (byte) 0xFF && send[1] == (byte) 0xCA && send[2] == 0 && send[3] == 0) {
            System.arraycopy(uid, 0, recv, 0, uid.length);
            recv[uid.length] = (byte) 0x90;
            recv[uid.length + 1] = 0x00;
            return uid.length + 2;
        }
        // Instruction not supported.
        recv[0] = 0x6D;
        recv[1] = 0x00;
        return 2;
    }

    private byte[] tag() throws ReaderException {
        if (mUid == null) {
            throw new ReaderException("no card on the reader");
        }
        return mUid;
    }

    /**
     * Stand-in only: lays a tag with this UID (hex) on the open reader. False when no reader is open
     * and polling, so nothing sees the tag.
     */
    public static boolean presentTag(String uidHex) {
        Reader reader = sOpenReader;
        if (reader == null || !reader.mPolling) {
            return false;
        }
        byte[] uid = new byte[uidHex.length() / 2];
        for (int i = 0; i < uid.length; i++) {
            uid[i] = (byte) Integer.parseInt(uidHex.substring(2 * i, 2 * i + 2), 16);
        }
        reader.mUid = uid;
        if (reader.mListener != null) {
            reader.mListener.onStateChange(0, CARD_ABSENT, CARD_PRESENT);
        }
        return true;
    }
}
