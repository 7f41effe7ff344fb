/*
 * Layout of a device record decoded by BaseJniMessage.parse: eight zero-padded strings, five
 * signed one-byte numbers, then three more strings, in the order of the INDEX constants. The fixed
 * widths add up to 706 bytes: the first eight strings take 492, the numbers 5, and serial, bodyId
 * and ssidHash 128 + 16 + 65.
 */
package com.zennolor.avc.diga.main.p2pchk.msg;

import com.zennolor.avc.diga.main.p2pchk.msg.FieldType.Type;

public class DeviceInfo extends BaseJniMessage {
	/**
	 * Byte widths of the string fields; a value that fills its whole width is read without a
	 * terminating zero.
	 */
	private static final int NETWORK_DATE_LENGTH = 18;
	private static final int NETWORK_ID_LENGTH = 32;
	private static final int NETWORK_BODY_ID_LENGTH = 16;
	private static final int NETWORK_MODEL_LENGTH = 32;
	private static final int NETWORK_CARRIER_LENGTH = 128;
	private static final int NETWORK_SERIAL_LENGTH = 128;
	private static final int NETWORK_SSIDHASH_LENGTH = 65;
	private static final int NETWORK_TYPE_LENGTH = 8;

	/**
	 * Read order of the fields; for example fqdn starts at offset 236 (18+8+128+32+32+16+2) and
	 * type at 492.
	 */
	private static final int INDEX_DATE = 1;
	private static final int INDEX_NETWORK = 2;
	private static final int INDEX_CARRIER = 3;
	private static final int INDEX_ID = 4;
	private static final int INDEX_MODEL = 5;
	private static final int INDEX_IP = 6;
	private static final int INDEX_COUNTRY = 7;

	private static final int INDEX_FQDN = 8;
	private static final int INDEX_TYPE = 9;
	private static final int INDEX_SEND = 10;
	private static final int INDEX_DELTA = 11;
	private static final int INDEX_RECV = 12;
	private static final int INDEX_IRCA = 13;
	private static final int INDEX_SERIAL = 14;
	private static final int INDEX_BODY_ID = 15;
	private static final int INDEX_SSIDHASH = 16;

	/**
	 * Read from offset 0 as text of at most 18 bytes.
	 */
	@FieldType(sortOrder = INDEX_DATE, size = NETWORK_DATE_LENGTH, type = Type.String)
	private String date;
	@FieldType(sortOrder = INDEX_NETWORK, size = NETWORK_TYPE_LENGTH, type = Type.String)
	private String network;
	@FieldType(sortOrder = INDEX_CARRIER, size = NETWORK_CARRIER_LENGTH, type = Type.String)
	private String carrier;
	@FieldType(sortOrder = INDEX_ID, size = NETWORK_ID_LENGTH, type = Type.String)
	private String deviceId;
	@FieldType(sortOrder = INDEX_MODEL, size = NETWORK_MODEL_LENGTH, type = Type.String)
	private String model;
	/**
	 * The address is stored as up to 16 bytes of text, not as binary address bytes.
	 */
	@FieldType(sortOrder = INDEX_IP, size = ADDR_LENGTH, type = Type.String)
	private String ip;
	@FieldType(sortOrder = INDEX_COUNTRY, size = COUNTRY_LENGTH, type = Type.String)
	private String country;
	@FieldType(sortOrder = INDEX_FQDN, size = FQDN_LENGTH, type = Type.String)
	private String fqdn;
	/**
	 * Signed single byte: 0xFF reads as -1. The same rule applies to the four number fields after
	 * it.
	 */
	@FieldType(sortOrder = INDEX_TYPE, size = 1, type = Type.Number, canNegative = true)
	private int type;
	@FieldType(sortOrder = INDEX_SEND, size = 1, type = Type.Number, canNegative = true)
	private int send;
	@FieldType(sortOrder = INDEX_DELTA, size = 1, type = Type.Number, canNegative = true)
	private int delta;
	@FieldType(sortOrder = INDEX_RECV, size = 1, type = Type.Number, canNegative = true)
	private int recv;
	@FieldType(sortOrder = INDEX_IRCA, size = 1, type = Type.Number, canNegative = true)
	private int irca;
	/**
	 * canNegative has no effect on String fields; serial starts at offset 497, bodyId at 625 and
	 * ssidHash at 641.
	 */
	@FieldType(sortOrder = INDEX_SERIAL, size = NETWORK_SERIAL_LENGTH, type = Type.String, canNegative = true)
	private String serial;
	@FieldType(sortOrder = INDEX_BODY_ID, size = NETWORK_BODY_ID_LENGTH, type = Type.String, canNegative = true)
	private String bodyId;
	@FieldType(sortOrder = INDEX_SSIDHASH, size = NETWORK_SSIDHASH_LENGTH, type = Type.String, canNegative = true)
	private String ssidHash;

	public String getDate() {
		return date;
	}

	public String getNetwork() {
		return network;
	}

	public String getCarrier() {
		return carrier;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getModel() {
		return model;
	}

	public String getIp() {
		return ip;
	}

	public String getCountry() {
		return country;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setNetwork(String network) {
		this.network = network;
	}

	public void setCarrier(String carrier) {
		this.carrier = carrier;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getFqdn() {
		return fqdn;
	}

	public void setFqdn(String fqdn) {
		this.fqdn = fqdn;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getSend() {
		return send;
	}

	public void setSend(int send) {
		this.send = send;
	}

	public int getDelta() {
		return delta;
	}

	public void setDelta(int delta) {
		this.delta = delta;
	}

	public int getRecv() {
		return recv;
	}

	public void setRecv(int recv) {
		this.recv = recv;
	}

	public int getIrca() {
		return irca;
	}

	public void setIrca(int irca) {
		this.irca = irca;
	}

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public String getBodyId() {
		return bodyId;
	}

	public void setBodyId(String bodyId) {
		this.bodyId = bodyId;
	}
}
