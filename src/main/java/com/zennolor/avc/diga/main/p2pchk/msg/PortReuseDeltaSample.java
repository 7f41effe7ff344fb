package com.zennolor.avc.diga.main.p2pchk.msg;

/**
 * ポート推測結果。
 */
public class PortReuseDeltaSample extends BaseJniMessage {

    /**
     * Fields follow sortOrder: type (may be negative), then portReuse, then the network array.
     */
    @FieldType(canNegative = true, size = 1, sortOrder = INDEX_TYPE, type = FieldType.Type.Number)
    private int type;

    @FieldType(size = 1, sortOrder = INDEX_PORT_REUSE, type = FieldType.Type.Number)
    private int portReuse;

    /**
     * Ten network entries are fixed by ArrayType. Results.findLocalIp checks each one's global IP
     * in order.
     */
    @ArrayType(length = 10)
    @FieldType(size = -1, clazz = CommonNetwork.class, sortOrder = INDEX_NETWORK, type = FieldType.Type.Object)
    private CommonNetwork[] network;

    private static final int INDEX_TYPE = 1;

    private static final int INDEX_PORT_REUSE = 2;

    private static final int INDEX_NETWORK = 3;

    /**
     * @return the network
     */
    public CommonNetwork[] getNetwork() {
        return network;
    }

    /**
     * @return the portReuse
     */
    public int getPortReuse() {
        return portReuse;
    }

    /**
     * @return the type
     */
    public int getType() {
        return type;
    }

    /**
     * @param network the network to set
     */
    public void setNetwork(CommonNetwork[] network) {
        this.network = network;
    }

    /**
     * @param portReuse the portReuse to set
     */
    public void setPortReuse(int portReuse) {
        this.portReuse = portReuse;
    }

    /**
     * @param type the type to set
     */
    public void setType(int type) {
        this.type = type;
    }

}
