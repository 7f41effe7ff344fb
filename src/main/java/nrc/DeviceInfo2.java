package nrc;

import com.zennolor.avc.diga.main.dlna.upnp.SearchDeviceResult;

/**
 * The remote-control (NRC) side of a DLNA device, as the device registry found it.
 */
public class DeviceInfo2 {
    private final SearchDeviceResult nrcDevice;

    /**
     * @param nrcDevice the device's NRC part as a search found it, or null if it has none or it
     *                  did not answer
     */
    public DeviceInfo2(SearchDeviceResult nrcDevice) {
        this.nrcDevice = nrcDevice;
    }

    /**
     * True when the device has an NRC part on the network, so keys reach it only through an
     * authenticated (encrypted) session.
     */
    public boolean isActive() {
        return nrcDevice != null;
    }
}
