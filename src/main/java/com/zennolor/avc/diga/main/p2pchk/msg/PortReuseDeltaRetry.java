package com.zennolor.avc.diga.main.p2pchk.msg;

/**
 * ポート推測結果。
 */
public class PortReuseDeltaRetry extends BaseJniMessage {

    /**
     * Fields follow sortOrder: type, portReuse, delta (size 2), sampleCount, then the samples.
     * Only type and delta are marked canNegative.
     */
    @FieldType(canNegative = true, size = 1, sortOrder = INDEX_TYPE, type = FieldType.Type.Number)
    private int type;

    @FieldType(size = 1, sortOrder = INDEX_PORT_REUSE, type = FieldType.Type.Number)
    private int portReuse;

    @FieldType(canNegative = true, size = 2, sortOrder = INDEX_DELTA, type = FieldType.Type.Number)
    private int delta;

    @FieldType(size = 1, sortOrder = INDEX_SAMPLE_COUNT, type = FieldType.Type.Number)
    private int sampleCount;

    /**
     * ArrayType fixes three samples regardless of the sampleCount value.
     */
    @ArrayType(length = 3)
    @FieldType(size = -1, clazz = PortReuseDeltaSample.class, sortOrder = INDEX_SAMPLE, type = FieldType.Type.Object)
    private PortReuseDeltaSample[] portReuseDeltaSample;

    /**
     * These indexes set the field order, so each must stay distinct and in this sequence.
     */
    private static final int INDEX_TYPE = 1;

    private static final int INDEX_PORT_REUSE = 2;

    private static final int INDEX_DELTA = 3;

    private static final int INDEX_SAMPLE_COUNT = 4;

    private static final int INDEX_SAMPLE = 5;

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
     * @return the portReuseDeltaSamples
     */
    public PortReuseDeltaSample[] getPortReuseDeltaSamples() {
        return portReuseDeltaSample;
    }

    /**
     * @return the sampleCount
     */
    public int getSampleCount() {
        return sampleCount;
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
     * @param portReuseDeltaSample the portReuseDeltaSamples to set
     */
    public void setPortReuseDeltaSamples(PortReuseDeltaSample[] portReuseDeltaSample) {
        this.portReuseDeltaSample = portReuseDeltaSample;
    }

    /**
     * @param sampleCount the sampleCount to set
     */
    public void setSampleCount(int sampleCount) {
        this.sampleCount = sampleCount;
    }

    /**
     * @param type the type to set
     */
    public void setType(int type) {
        this.type = type;
    }

}
