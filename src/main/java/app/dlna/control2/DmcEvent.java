/*
 * Holds one DMC notification: a type number read through the IntHolder value accessors, plus the
 * name and body that DmcController.handleNotify switches on and parses.
 */
package app.dlna.control2;

import app.dlna.control.IntHolder;

public class DmcEvent extends IntHolder {
    private int type = 0;
    private String name = null;
    private int code = 0;
    private int flag = 0;
    private String body = null;

    @Override
    public int getValue()
    {
        return type;
    }

    @Override
    public void setValue(int value)
    {
        this.type = value;
    }

    public String getBody() {
        return body;
    }

    public String getName() {
        return name;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setName(String name) {
        this.name = name;
    }
}
