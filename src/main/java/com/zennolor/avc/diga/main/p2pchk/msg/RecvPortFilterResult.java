/*
 * Holds the receive-port-filter result at the top of its tree. It has a one-byte type that may be
 * negative, a one-byte retry count and a RecvPortFilterRetry array. The annotations on the fields
 * give each one's size, sign and position.
 */
package com.zennolor.avc.diga.main.p2pchk.msg;

/**
 * 受信結果。
 */
public class RecvPortFilterResult extends BaseJniMessage {

    /**
     * Results.isSuccess counts any negative value here as a failed check.
     */
    @FieldType(canNegative = true, size = 1, sortOrder = INDEX_TYPE, type = FieldType.Type.Number)
    private int type;

    @FieldType(size = 1, sortOrder = INDEX_RETRY_COUNT, type = FieldType.Type.Number)
    private int retryCount;

    /**
     * Results.findLocalIp walks every element of this array, so each element must be non-null
     * before that search runs.
     */
    @ArrayType(length = 3)
    @FieldType(size = -1, clazz = RecvPortFilterRetry.class, sortOrder = INDEX_RETRY, type = FieldType.Type.Object)
    private RecvPortFilterRetry[] recvPortFilterRetry;

    /**
     * The values 1, 2 and 3 set the sortOrder of type, retryCount and the retry array. Changing a
     * constant moves its field in that order.
     */
    private static final int INDEX_TYPE = 1;

    private static final int INDEX_RETRY_COUNT = 2;

    private static final int INDEX_RETRY = 3;

    /**
     * @return the recvPortFilterRetry
     */
    public RecvPortFilterRetry[] getRecvPortFilterRetry() {
        return recvPortFilterRetry;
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
     * @param recvPortFilterRetry the recvPortFilterRetry to set
     */
    public void setRecvPortFilterRetry(RecvPortFilterRetry[] recvPortFilterRetry) {
        this.recvPortFilterRetry = recvPortFilterRetry;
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
