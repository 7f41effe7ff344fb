package com.zennolor.avc.diga.main.p2pchk.msg;

/**
 * 受信結果。
 */
public class RecvPortFilterSample extends BaseJniMessage {

    /**
     * Fields follow sortOrder: type, then three request networks, then three response networks.
     */
    @FieldType(canNegative = true, size = 1, sortOrder = INDEX_TYPE, type = FieldType.Type.Number)
    private int type;

    @ArrayType(length = 3)
    @FieldType(size = -1, clazz = CommonNetwork.class, sortOrder = INDEX_NETWORK_REQUEST, type = FieldType.Type.Object)
    private CommonNetwork[] request;

    /**
     * Results.findLocalIp scans all request entries before any response entry, so this order
     * affects which IP is found.
     */
    @ArrayType(length = 3)
    @FieldType(size = -1, clazz = CommonNetwork.class, sortOrder = INDEX_NETWORK_RESPONSE, type = FieldType.Type.Object)
    private CommonNetwork[] response;

    private static final int INDEX_TYPE = 1;

    private static final int INDEX_NETWORK_REQUEST = 2;

    private static final int INDEX_NETWORK_RESPONSE = 3;

    /**
     * @return the request
     */
    public CommonNetwork[] getRequest() {
        return request;
    }

    /**
     * @return the response
     */
    public CommonNetwork[] getResponse() {
        return response;
    }

    /**
     * @return the type
     */
    public int getType() {
        return type;
    }

    /**
     * @param request the request to set
     */
    public void setRequest(CommonNetwork[] request) {
        this.request = request;
    }

    /**
     * @param response the response to set
     */
    public void setResponse(CommonNetwork[] response) {
        this.response = response;
    }

    /**
     * @param type the type to set
     */
    public void setType(int type) {
        this.type = type;
    }

}
