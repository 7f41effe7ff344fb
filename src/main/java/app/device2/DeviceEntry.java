package app.device2;

/**
 * A recorder as the server's device list names it: id, name, machine id and pairing state.
 */
public class DeviceEntry {
    public String deviceId;
    public String name;
    public String machineId;
    public String expireDate;
    public String pairingLimit;
    public String uri;
    public String mac;
    public String checkedFlag;
}
