package app.device2;

/**
 * A recorder as the server's device list names it: id (machine_id), name (cname) and pairing
 * limit (pairing_limit), one field each for every writer and reader.
 */
public class DeviceEntry {
    public String deviceId;
    public String name;
    public String expireDate;
}
