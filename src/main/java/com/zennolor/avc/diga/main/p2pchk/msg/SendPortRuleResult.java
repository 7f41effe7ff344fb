package com.zennolor.avc.diga.main.p2pchk.msg;

/**
 * 送信ポートルール結果。
 */
public class SendPortRuleResult extends BaseJniMessage {

    /**
     * Fields follow sortOrder: type (size 1, may be negative), then retryCount (size 1), then the
     * retry array.
     */
    @FieldType(canNegative = true, size = 1, sortOrder = INDEX_TYPE, type = FieldType.Type.Number)
    private int type;

    @FieldType(size = 1, sortOrder = INDEX_RETRY_COUNT, type = FieldType.Type.Number)
    private int retryCount;

    /**
     * ArrayType fixes three retries regardless of retryCount. Results.findLocalIp searches these
     * first.
     */
    @ArrayType(length = 3)
    @FieldType(size = -1, clazz = SendPortRuleRetry.class, sortOrder = INDEX_RETRY, type = FieldType.Type.Object)
    private SendPortRuleRetry[] sendPortRuleRetry;

    private static final int INDEX_TYPE = 1;

    private static final int INDEX_RETRY_COUNT = 2;

    private static final int INDEX_RETRY = 3;

    /**
     * @return the retryCount
     */
    public int getRetryCount() {
        return retryCount;
    }

    /**
     * @return the sendPortRuleRetry
     */
    public SendPortRuleRetry[] getSendPortRuleRetry() {
        return sendPortRuleRetry;
    }

    /**
     * @return the type
     */
    public int getType() {
        return type;
    }

    /**
     * @param retryCount the retryCount to set
     */
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * @param sendPortRuleRetry the sendPortRuleRetry to set
     */
    public void setSendPortRuleRetry(SendPortRuleRetry[] sendPortRuleRetry) {
        this.sendPortRuleRetry = sendPortRuleRetry;
    }

    /**
     * @param type the type to set
     */
    public void setType(int type) {
        this.type = type;
    }

}
