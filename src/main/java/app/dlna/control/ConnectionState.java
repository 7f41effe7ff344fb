package app.dlna.control;

import com.zennolor.avc.diga.main.jni.DLNAConnect;

/**
 * 接続のステートを保持する。
 *
 */
public class ConnectionState {
    /**
     * Zero until setState is called. The connection stays null unless a subclass or same-package
     * code sets it.
     */
    private int state;
    protected DLNAConnect connection = null;

    /**
     * ステートを返す。
     * @return ステート
     */
    public int getState() {
        return state;
    }

    /**
     * ステートを設定する
     * @param i ステート
     */
    public void setState(int i) {
        state = i;
    }

}
