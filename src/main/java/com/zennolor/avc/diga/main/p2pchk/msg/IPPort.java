package com.zennolor.avc.diga.main.p2pchk.msg;

import com.zennolor.avc.diga.main.p2pchk.msg.FieldType.Type;

/**
 * One address block of a network sample: a 16-byte IP string, then a 2-byte port. The total is
 * 18 bytes.
 */
public class IPPort extends BaseJniMessage {
	private static final int INDEX_IP = 1;
	private static final int INDEX_PORT = 2;

	@FieldType(sortOrder = INDEX_IP, size = ADDR_LENGTH, type = Type.String)
	private String ip;
	@FieldType(sortOrder = INDEX_PORT, size = PORT_LENGTH, type = Type.Number)
	private int port;

	public String getIp() {
		return ip;
	}
}
