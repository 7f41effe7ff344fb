package com.zennolor.avc.diga.main.p2pchk.msg;

/**
 * p2p確認結果のbyte配列を保持する。
 */
public class P2PCheckResult {

    /** byte array */
    private byte[] mBinary;


    /** ルーター数 */
    private int mRouterNum;

    /**
     * @return the binary
     */
    public byte[] getBinary() {
        // Returns the held array itself, not a copy, so callers share it.
        return mBinary;
    }

    /**
     * @return the mRouterNum
     */
    public int getRouterNum() {
        return mRouterNum;
    }
}
