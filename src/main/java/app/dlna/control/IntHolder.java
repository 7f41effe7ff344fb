package app.dlna.control;

/**
 * 数字ホルダ
 *
 */
public class IntHolder {
    /**
     * Zero until setValue is called.
     */
    private int value;

    /**
     * @return 数字
     */
    public int getValue() {
        return value;
    }

    /**
     * 数字設定
     * @param i 数字
     */
    public void setValue(int i) {
        value = i;
    }

}
