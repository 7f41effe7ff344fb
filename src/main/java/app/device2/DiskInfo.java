package app.device2;

import java.io.Serializable;

/**
 * Has no explicit serialVersionUID, so changing the fields changes the computed stream identifier.
 */
public class DiskInfo implements Serializable {
    public String name;
    public String model;
    public String serial;
    public String token;
}
