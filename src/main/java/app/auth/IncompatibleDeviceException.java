/*
 * Reports a device incompatibility as a CryptoException. Its message names the CompatibilityCheck
 * class, and it keeps the original cause.
 */
package app.auth;

/**
 * アプリケーションが動作しているデバイスの互換性問題によって発生する例外です。
 */
public final class IncompatibleDeviceException extends CryptoException {
    /**
     * 指定された原因を持つ新しいインスタンスを作成します。
     *
     * @param cause 原因。
     */
    public IncompatibleDeviceException(final Throwable cause) {
        super("The device is not compatible with the " + CompatibilityCheck.class.getSimpleName() + " class.",
                cause);
    }
}
