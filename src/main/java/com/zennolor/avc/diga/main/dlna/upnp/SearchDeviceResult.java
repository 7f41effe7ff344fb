/*
 * Records a discovered device: its UUID, its IPv4 address packed into an int, and a public device
 * description.
 */
package com.zennolor.avc.diga.main.dlna.upnp;

import app.dlna.control.DeviceDescription;

/**
 * 発見したDeviceの情報
 */
public class SearchDeviceResult {
    private String mUuid = null;
    private int mIpAddress = 0;
    public DeviceDescription ddd = null;

    public String getIpAddress() {
        if(mIpAddress == 0){
            return null;
        }else{
            return ((mIpAddress >> 0) & 0x000000ff)
                    + "." + ((mIpAddress >> 8) & 0x000000ff)
                    + "." + ((mIpAddress >> 16) & 0x000000ff)
                    + "." + ((mIpAddress >> 24) & 0x000000ff);
        }
    }

    public String getUuid() {
        return mUuid;
    }
}
