/*
 * Looks up one DLNA device by its UDN on a background thread and reports the outcome through a
 * callback on the UI thread. doInBackground first asks the manager whether the device is missing.
 * It then fetches the device's search result and keeps the address and description in fields that
 * onPostExecute reads afterwards. The callback also gets back the caller's two opaque objects
 * unchanged.
 */
package app.parse;

import android.content.Context;
import android.os.AsyncTask;

import app.dlna.control.DeviceDescription;
import app.dlna.control.DlnaManager;
import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.dlna.upnp.SearchDeviceResult;

public class SearchDeviceTask extends AsyncTask <Void, Void, Integer>{
    public interface SearchCallback{
        void onSearchResult(SearchDeviceTask searchDeviceTask, Integer result, String errorCode, String targetUdn, String deviceAddress, DeviceDescription description, Object tag, Object argument);
    }
    
    private DlnaManager dlnaManager = null;
    private String target;
    private Object payload;
    private Object extra;
    private SearchCallback callback;
    private String ipAddress;
    private DeviceDescription deviceInfo;
    private boolean cancelled;
    
    public SearchDeviceTask(Context context, String targetUdn, Object param, Object extraArg, SearchCallback callback){
        this.cancelled = false;
        this.callback = callback;
        dlnaManager = ((MOJApplication)context).getDlnaManager();
        target = targetUdn;
        payload = param;
        extra = extraArg;
    }
    
    @Override
    protected Integer doInBackground(Void... params) {
        // Every failure path, including a missing device or a set cancelled flag, returns 4. Only
        // a found result returns 1, with address and description filled.
        if(dlnaManager.isDeviceMissing(target, 10)){
            return Integer.valueOf(4);
        }else if(cancelled){
            return Integer.valueOf(4);
        }
        SearchDeviceResult result = dlnaManager.getDevice(target);
        if(null==result){
            return Integer.valueOf(4);
        }else{
            ipAddress = result.getIpAddress();
            deviceInfo = result.ddd;
            return Integer.valueOf(1);
        }
    }
    
    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        // The error code depends only on the cancelled flag, not on the result.
        if(cancelled){
            callback.onSearchResult(this, result, "3000000002", target, ipAddress, deviceInfo, payload, extra);
        }else{
            callback.onSearchResult(this, result, "0000000000", target, ipAddress, deviceInfo, payload, extra);
        }
    }
    
}
