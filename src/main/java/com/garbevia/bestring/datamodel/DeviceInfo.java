package com.garbevia.bestring.datamodel;

import android.content.Context;
import android.os.Build;

import com.garbevia.bestring.utilities.MacAddressUtils;

/**
 * The device a transaction was made on. The context is read in the constructor and not kept.
 */
public class DeviceInfo {

    private String serialNumber;
    private String macAddress;

    public DeviceInfo(Context context) {
        serialNumber = Build.SERIAL;
        macAddress = MacAddressUtils.getMacAddress(context);
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String toXMLString() {
        return "<DeviceInfo>\n<SerialNumber>" + serialNumber + "</SerialNumber>\n<MacAddress>" + macAddress
                + "</MacAddress>\n</DeviceInfo>\n";
    }
}
