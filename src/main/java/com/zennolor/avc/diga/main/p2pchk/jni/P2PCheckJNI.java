package com.zennolor.avc.diga.main.p2pchk.jni;

import com.zennolor.avc.diga.main.p2pchk.msg.P2PCheckResult;

/**
 * P2P機能確認ツールのJNIハンドラクラス
 */
public class P2PCheckJNI {
    /**
     * コンストラクタ
     */
    public P2PCheckJNI() {
    }

    /**
     * 各種情報取得
     *
     * @param carrier キャリア名
     * @param country 国情報
     * @param fqdn FQDN
     * @param ipv4 IPv4アドレス
     * @param ipv6 IPv6アドレス
     */
    public native void setDeviceInfo(String carrier, String country, String fqdn, String ipv4, String ipv6, String serial, String companyId);

    /**
     * P2P疎通確認処理実行
     *
     * @param kid ApplicationID
     * @param code ServiceID
     * @param nat NAT種別
     * @param type 動作種別
     * @param sid SessionID
     * @param msg P2P管理PCメッセージ
     * @return 処理結果
     */
    public native P2PCheckResult execute(String kid, String code, int[] nat, int[] type, int[] sid, int mode, byte[] msg);

    /**
     * P2P疎通確認処理中止
     */
    public native void cancel();

    static {
        // Both libraries are loaded at class initialization, natChkTool before p2pchk.
        System.loadLibrary("natChkTool");
        System.loadLibrary("p2pchk");
    }
}
