/*
 * Holds a retry count and a timeout in seconds, with plain accessors, on top of IntHolder; nothing
 * here checks or limits either value.
 */
package app.dlna.control3;

import app.dlna.control.IntHolder;

public class DmpRetryConfig extends IntHolder {
    private int retryCount;

    public int getRetryCount() {
        return retryCount;
    }

    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    private int timeoutSeconds;

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setTimeoutSeconds(int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }
}
