package com.zennolor.avc.diga.main.p2pchk.msg;

/**
 * irca試行結果。
 */
public class IrcaSample extends BaseJniMessage {

    /**
     * Fields follow sortOrder: type (size 1, may be negative), then three networks.
     */
    @FieldType(canNegative = true, size = 1, sortOrder = INDEX_TYPE, type = FieldType.Type.Number)
    private int type;

    @ArrayType(length = 3)
    @FieldType(size = -1, clazz = CommonNetwork.class, sortOrder = INDEX_NETWORK, type = FieldType.Type.Object)
    private CommonNetwork[] network;

    private static final int INDEX_TYPE = 1;

    private static final int INDEX_NETWORK = 2;
}
