package com.zennolor.avc.diga.main.p2pchk.msg;

/**
 * ポート推測結果。
 */
public class PortReuseDeltaResult extends BaseJniMessage {

    /**
     * Fields follow sortOrder: type, portReuse, delta, retryCount, then the retry array. Only type
     * and delta are marked canNegative.
     */
    @FieldType(canNegative = true, size = 1, sortOrder = INDEX_TYPE, type = FieldType.Type.Number)
    private int type;

    @FieldType(size = 1, sortOrder = INDEX_PORT_REUSE, type = FieldType.Type.Number)
    private int portReuse;

    /**
     * delta is the only size-2 field here; the other numbers are size 1.
     */
    @FieldType(canNegative = true, size = 2, sortOrder = INDEX_DELTA, type = FieldType.Type.Number)
    private int delta;

    @FieldType(size = 1, sortOrder = INDEX_RETRY_COUNT, type = FieldType.Type.Number)
    private int retryCount;

    /**
     * ArrayType fixes three retries regardless of retryCount. Results.findLocalIp walks every
     * entry.
     */
    @ArrayType(length = 3)
    @FieldType(size = -1, clazz = PortReuseDeltaRetry.class, sortOrder = INDEX_RETRY, type = FieldType.Type.Object)
    private PortReuseDeltaRetry[] portReuseDeltaRetry;

    /**
     * These indexes set the field order, so each must stay distinct and in this sequence.
     */
    private static final int INDEX_TYPE = 1;

    private static final int INDEX_PORT_REUSE = 2;

    private static final int INDEX_DELTA = 3;

    private static final int INDEX_RETRY_COUNT = 4;

    private static final int INDEX_RETRY = 5;

    /**
     * @return the delta
     */
    public int getDelta() {
        return delta;
    }

    /**
     * @return the portReuse
     */
    public int getPortReuse() {
        return portReuse;
    }

    /**
     * @return the portReuseDeltaRetry
     */
    public PortReuseDeltaRetry[] getPortReuseDeltaRetry() {
        return portReuseDeltaRetry;
    }

    /**
     * @return the retryCount
     */
    public int getRetryCount() {
        return retryCount;
    }

    /**
     * @return the type
     */
    public int getType() {
        return type;
    }

    /**
     * @param delta the delta to set
     */
    public void setDelta(int delta) {
        this.delta = delta;
    }

    /**
     * @param portReuse the portReuse to set
     */
    public void setPortReuse(int portReuse) {
        this.portReuse = portReuse;
    }

    /**
     * @param portReuseDeltaRetry the portReuseDeltaRetry to set
     */
    public void setPortReuseDeltaRetry(PortReuseDeltaRetry[] portReuseDeltaRetry) {
        this.portReuseDeltaRetry = portReuseDeltaRetry;
    }

    /**
     * @param retryCount the retryCount to set
     */
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * @param type the type to set
     */
    public void setType(int type) {
        this.type = type;
    }
}
