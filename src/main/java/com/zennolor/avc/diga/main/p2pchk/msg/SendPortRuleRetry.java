/*
 * Holds one retry of the send-port-rule check. It has a signed one-byte type, a one-byte sample
 * count and a SendPortRuleSample array. Results.findLocalIp searches these samples' networks
 * before any other result when it looks for a global IP.
 */
package com.zennolor.avc.diga.main.p2pchk.msg;

/**
 * 送信ポートルール結果。
 */
public class SendPortRuleRetry extends BaseJniMessage {

    /**
     * Negative values are allowed for this code alone, and sampleCount is unsigned.
     */
    @FieldType(canNegative = true, size = 1, sortOrder = INDEX_TYPE, type = FieldType.Type.Number)
    private int type;

    @FieldType(size = 1, sortOrder = INDEX_SAMPLE_COUNT, type = FieldType.Type.Number)
    private int sampleCount;

    /**
     * Declared with length three. findLocalIp dereferences every element, so none may be null when
     * it runs.
     */
    @ArrayType(length = 3)
    @FieldType(size = -1, clazz = SendPortRuleSample.class, sortOrder = INDEX_SAMPLE, type = FieldType.Type.Object)
    private SendPortRuleSample[] sendPortRuleSamples;

    /**
     * Together with the next two constants, this fixes sortOrder as type, sampleCount, then
     * samples, matching the order the fields are declared.
     */
    private static final int INDEX_TYPE = 1;

    private static final int INDEX_SAMPLE_COUNT = 2;

    private static final int INDEX_SAMPLE = 3;

    /**
     * @return the sampleCount
     */
    public int getSampleCount() {
        return sampleCount;
    }

    /**
     * @return the sendPortRuleSamples
     */
    public SendPortRuleSample[] getSendPortRuleSamples() {
        return sendPortRuleSamples;
    }

    /**
     * @return the type
     */
    public int getType() {
        return type;
    }

    /**
     * @param sampleCount the sampleCount to set
     */
    public void setSampleCount(int sampleCount) {
        this.sampleCount = sampleCount;
    }

    /**
     * @param sendPortRuleSamples the sendPortRuleSamples to set
     */
    public void setSendPortRuleSamples(SendPortRuleSample[] sendPortRuleSamples) {
        this.sendPortRuleSamples = sendPortRuleSamples;
    }

    /**
     * @param type the type to set
     */
    public void setType(int type) {
        this.type = type;
    }

}
