package com.brilavik.sdk.thermalprinter.data;

/**
 * Request packet of the printer's status port (TCP 26100) and of the discovery (UDP 26100).
 * Commands: 0x00 status request, 0x40 reset request, 0x88 discovery.
 * Layout, the same 13-byte header as the printer's reply:
 * 'S', 4 reserved bytes, 0x40 (request), command, 4 reserved bytes, total length (little-endian).
 */
public class TcpRequestPacket {

	private static final int HEADER_SIZE = 13;

	private final byte mCommand;

	public TcpRequestPacket(byte command) {
		mCommand = command;
	}

	public byte[] getPacketData() {
		byte[] packet = new byte[HEADER_SIZE];
		packet[0] = 'S';
		packet[5] = 0x40;
		packet[6] = mCommand;
		packet[11] = (byte) (HEADER_SIZE & 0xFF);
		packet[12] = (byte) ((HEADER_SIZE >> 8) & 0xFF);
		return packet;
	}
}
