package registry;

import android.content.Context;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.dlna.upnp.SearchDeviceResult;
import com.zennolor.avc.diga.main.jni.DLNAConnect;

import java.util.HashMap;

import app.dlna.control.DeviceDescription;
import app.log.Logger;
import nrc.DeviceInfo2;

/**
 * The devices the UPnP control point has found on the home network. Every search result is kept
 * under its uuid (and under the uuid it was searched with), so lookup answers from what the last
 * searches found, while search and check ask the network again.
 */
public class DeviceRegistry {
    private static final String TAG = "DeviceRegistry";

    /**
     * M-SEARCH cycles of a search started by the registry itself.
     */
    private static final int SEARCH_CYCLE = 3;

    private DLNAConnect connection;

    private HashMap<String, SearchDeviceResult> devices = new HashMap<>();

    /**
     * The context must be the MOJApplication instance, or the cast throws ClassCastException.
     */
    public DeviceRegistry(Context context) {
        connection = ((MOJApplication) context).getDlnaConnect();
    }

    /**
     * Starts the control point; access is the client id the recorders know this app by.
     */
    public void start(byte[] access) {
        int result = connection.initUpnp(access);
        Logger.info(TAG, "start " + result);
    }

    /**
     * Stops the control point and forgets every found device.
     */
    public synchronized void stop() {
        connection.terminateUpnp();
        devices.clear();
    }

    /**
     * Searches the network for every device and keeps what it finds.
     * @return the found devices, or null if there are none
     */
    public synchronized SearchDeviceResult[] getResults() {
        SearchDeviceResult[] results = connection.searchDevice(SEARCH_CYCLE);
        if (results != null) {
            for (SearchDeviceResult result : results) {
                devices.put(result.getUuid(), result);
            }
        }
        return results;
    }

    /**
     * Searches the network again, so the kept devices are up to date.
     */
    public void refresh() {
        getResults();
    }

    /**
     * Searches the network for one device.
     * @param uuid the device's uuid (without "uuid:")
     * @return the device, or null if it did not answer
     */
    public synchronized SearchDeviceResult search(String uuid) {
        SearchDeviceResult result = connection.searchDeviceWithUuid(uuid, SEARCH_CYCLE);
        keep(uuid, result);
        return result;
    }

    /**
     * Sends single M-SEARCHes for one device.
     * @param uuid the device's uuid (without "uuid:")
     * @param cycle how many M-SEARCHes are sent
     * @return true if the device did NOT answer
     */
    public synchronized boolean check(String uuid, int cycle) {
        SearchDeviceResult result = connection.singleMSearchWithUuid(uuid, cycle);
        keep(uuid, result);
        return result == null;
    }

    /**
     * A found device, from what the searches so far have found. A uuid of a device's DMS, DMR or
     * NRC part gives the device itself.
     * @param uuid the device's uuid (without "uuid:")
     * @return the device, or null if no search has found it
     */
    public synchronized SearchDeviceResult lookup(String uuid) {
        SearchDeviceResult result = devices.get(uuid);
        if (result != null || uuid == null) return result;
        for (SearchDeviceResult device : devices.values()) {
            // A later search keeps the device as a fresh result without its description: read it again.
            if (device.ddd == null) device.ddd = getDescription(device.getUuid());
            DeviceDescription ddd = device.ddd;
            if (ddd != null && (uuid.equals(ddd.getDmsUdn()) || uuid.equals(ddd.getDmrUdn())
                    || uuid.equals(ddd.getNrcUdn()))) {
                devices.put(uuid, device);
                return device;
            }
        }
        return null;
    }

    /**
     * Reads and parses a found device's description.
     * @return the description, or null if there is none or it is not a device this app serves
     */
    public DeviceDescription getDescription(String uuid) {
        DeviceDescription ddd = new DeviceDescription();
        if (!ddd.parseDescription(connection.getDDD(uuid))) return null;
        return ddd;
    }

    /**
     * The remote-control (NRC) side of a found device: it is active when the device names an NRC
     * part and that part answers a search.
     */
    public DeviceInfo2 getDeviceInfo(String uuid) {
        SearchDeviceResult device = lookup(uuid);
        DeviceDescription ddd = (device != null && device.ddd != null) ? device.ddd : getDescription(uuid);
        String nrcUdn = (ddd != null) ? ddd.getNrcUdn() : null;
        SearchDeviceResult nrcDevice = null;
        if (nrcUdn != null) {
            nrcDevice = connection.searchNrcDeviceWithUuid(nrcUdn, SEARCH_CYCLE);
        }
        return new DeviceInfo2(nrcDevice);
    }

    /**
     * The host a found device is reached at, i.e. its IP address as the search found it.
     */
    public String getName(String uuid) {
        SearchDeviceResult device = lookup(uuid);
        return (device != null) ? device.getIpAddress() : null;
    }

    /**
     * The IP address the control point knows for a device.
     * @return the address in dotted notation, or null if it is unknown
     */
    public String getAddress(String uuid) {
        // The native gives the address low byte first, as SearchDeviceResult keeps it.
        int ip = connection.getIpAddress(uuid);
        if (ip == 0) return null;
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
    }

    /**
     * Subscribes to one service of a device. Its events come back through the native notify
     * callback under name.
     * @return the native result; negative on failure
     */
    public int subscribeService(String uuid, String serviceType, String name) {
        String url = connection.getSubscribeEventServiceTypeUrl(uuid, serviceType);
        if (url == null) return -1;
        return connection.startSubscribeEvent(url, name);
    }

    /**
     * Subscribes to a device's rendering state (volume and mute). Its events come back through the
     * native notify callback under name.
     * @return the native result; negative on failure
     */
    public int subscribeVariable(String uuid, String name) {
        String url = connection.getSubscribeEventUrl(uuid);
        if (url == null) return -1;
        return connection.startSubscribeEvent(url, name);
    }

    /**
     * Ends the subscription made under name.
     */
    public void unsubscribe(String name) {
        connection.stopSubscribeEvent(name);
    }

    private void keep(String uuid, SearchDeviceResult result) {
        if (result == null) return;
        devices.put(result.getUuid(), result);
        devices.put(uuid, result);
    }
}
