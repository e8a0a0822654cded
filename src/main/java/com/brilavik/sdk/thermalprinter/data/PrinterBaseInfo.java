package com.brilavik.sdk.thermalprinter.data;

import java.nio.charset.StandardCharsets;

/**
 * Device information of a discovery reply (at most 128 bytes after the header):
 * [0..5] MAC address, [6..9] IPv4 address, [10..] model name in ASCII, ended by 0x00.
 * A getter returns null when its field is missing.
 */
public class PrinterBaseInfo {

	private static final int MAC_OFFSET = 0;
	private static final int MAC_SIZE = 6;
	private static final int IP_OFFSET = 6;
	private static final int IP_SIZE = 4;
	private static final int MODEL_OFFSET = 10;

	private String mModelName;
	private String mMacAddress;
	private String mIpAddress;

	public PrinterBaseInfo(byte[] deviceInfo) {
		if (deviceInfo == null || deviceInfo.length <= MODEL_OFFSET) {
			return;
		}
		StringBuilder mac = new StringBuilder();
		for (int i = MAC_OFFSET; i < MAC_OFFSET + MAC_SIZE; i++) {
			if (mac.length() > 0) {
				mac.append(':');
			}
			mac.append(String.format("%02X", deviceInfo[i] & 0xFF));
		}
		mMacAddress = mac.toString();

		StringBuilder ip = new StringBuilder();
		for (int i = IP_OFFSET; i < IP_OFFSET + IP_SIZE; i++) {
			if (ip.length() > 0) {
				ip.append('.');
			}
			ip.append(deviceInfo[i] & 0xFF);
		}
		mIpAddress = ip.toString();

		int end = MODEL_OFFSET;
		while (end < deviceInfo.length && deviceInfo[end] != 0x00) {
			end++;
		}
		if (end > MODEL_OFFSET) {
			mModelName = new String(deviceInfo, MODEL_OFFSET, end - MODEL_OFFSET, StandardCharsets.US_ASCII);
		}
	}

	public String getModelName() {
		return mModelName;
	}

	public String getMacAddress() {
		return mMacAddress;
	}

	public String getIpAddress() {
		return mIpAddress;
	}
}
