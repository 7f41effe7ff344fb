/*
 * Serializable value holder of four public strings with no behavior.
 */
package app.device2;

import java.io.Serializable;

public class DiskInfo implements Serializable {
    public String name;
    public String type;
    public String remainHour;
    public String updateDate;
}
