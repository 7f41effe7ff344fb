/*
 * Layout of one network-check record as read by BaseJniMessage.parse, in this order: a 2-byte
 * local port, three IPPort sub-records (global, server, from), a 1-byte recv value, a 4-byte msec
 * and a signed 2-byte delta. Its total width is 9 bytes plus three IPPort widths.
 */
package com.zennolor.avc.diga.main.p2pchk.msg;

import com.zennolor.avc.diga.main.p2pchk.msg.FieldType.Type;

public class CommonNetwork extends BaseJniMessage {
	/**
	 * These indexes set the read order; changing one moves the offsets of every field after it.
	 */
	private static final int INDEX_LOCAL_PORT = 1;
	private static final int INDEX_GLOBAL = 2;
	private static final int INDEX_SERVER = 3;
	private static final int INDEX_FROM = 4;
	private static final int INDEX_RECV = 5;
	private static final int INDEX_MSEC = 6;
	private static final int INDEX_DELTA = 7;

	
	@FieldType(sortOrder = INDEX_LOCAL_PORT, size = PORT_LENGTH, type = Type.Number)
	private int localPort;
	@FieldType(sortOrder = INDEX_GLOBAL, size = -1, type = Type.Object, clazz = IPPort.class)
	private IPPort global;
	@FieldType(sortOrder = INDEX_SERVER, size = -1, type = Type.Object, clazz = IPPort.class)
	private IPPort server;
	@FieldType(sortOrder = INDEX_FROM, size = -1, type = Type.Object, clazz = IPPort.class)
	private IPPort from;
	/**
	 * Without canNegative this one byte reads as 0 to 255.
	 */
	@FieldType(sortOrder = INDEX_RECV, size = 1, type = Type.Number)
	private int recv;
	@FieldType(sortOrder = INDEX_MSEC, size = MSEC_LENGTH, type = Type.Number)
	private int msec;
	/**
	 * Signed: bytes 0xFF 0xF6 give 65526, which is sign-extended to -10.
	 */
	@FieldType(sortOrder = INDEX_DELTA, size = PORT_LENGTH, type = Type.Number, canNegative = true)
	private int delta;
	public int getLocalPort() {
		return localPort;
	}
	public void setLocalPort(int localPort) {
		this.localPort = localPort;
	}
	public IPPort getGlobal() {
		return global;
	}
	public void setGlobal(IPPort global) {
		this.global = global;
	}
	public IPPort getServer() {
		return server;
	}
	public void setServer(IPPort server) {
		this.server = server;
	}
	public IPPort getFrom() {
		return from;
	}
	public void setFrom(IPPort from) {
		this.from = from;
	}
	public int getRecv() {
		return recv;
	}
	public void setRecv(int recv) {
		this.recv = recv;
	}
	public int getMsec() {
		return msec;
	}
	public void setMsec(int msec) {
		this.msec = msec;
	}
	public int getDelta() {
		return delta;
	}
	public void setDelta(int delta) {
		this.delta = delta;
	}
}
