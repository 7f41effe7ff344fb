/*
 * A message with a signed one-byte type, a two-byte local port and an array of three CommonNetwork
 * objects, whose FieldType annotations give each field's size and its place in the order: type
 * first, port second, networks third.
 */
package com.zennolor.avc.diga.main.p2pchk.msg;

public class SendPortRuleSample extends BaseJniMessage {
    /**
     * These INDEX_ numbers are the same as the sortOrder values on the matching annotated fields.
     */
    private static final int INDEX_LOCAL_PORT = 2;
    private static final int INDEX_NETWORK = 3;
    private static final int INDEX_TYPE = 1;
    @FieldType(size = 2, sortOrder = 2, type = FieldType.Type.Number)
    private int localPort;
    @ArrayType(length = 3)
    @FieldType(clazz = CommonNetwork.class, size = -1, sortOrder = 3, type = FieldType.Type.Object)
    private CommonNetwork[] network;
    /**
     * Only this field is marked canNegative, so it is the only one allowed to hold a signed value.
     */
    @FieldType(canNegative = true, size = 1, sortOrder = 1, type = FieldType.Type.Number)
    private int type;

    public int getLocalPort() {
        return this.localPort;
    }

    public CommonNetwork[] getNetwork() {
        return this.network;
    }

    public int getType() {
        return this.type;
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    public void setNetwork(CommonNetwork[] network) {
        this.network = network;
    }

    public void setType(int type) {
        this.type = type;
    }
}
