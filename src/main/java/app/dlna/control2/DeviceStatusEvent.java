package app.dlna.control2;

import app.dlna.control.IntHolder;

/**
 * An SSDP notice about a device, published by DLNAConnect's ssdp callback. The code is the
 * device's status and the body its device id.
 */
public class DeviceStatusEvent extends IntHolder {
    private int code = 0;
    private String body = null;

    public void setCode(int code) {
        this.code = code;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public int getStatus() {
        return code;
    }

    public String getDeviceId() {
        return body;
    }
}
