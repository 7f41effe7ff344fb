/*
 * Keeps a history of devices in which each DeviceRecord is saved into a slot file History_N.
 * HISTORY_ORDER holds a comma-separated list of used slot numbers in the order they were added.
 * addHistory overwrites a slot already holding the same UUID, or else claims the lowest free slot
 * via findFirstGap and appends it to the order. removeHistory drops the slot from the order and
 * clears its record, and loadHistory rebuilds the list in stored order. The historyPrefs field is
 * assigned by these three methods and read by setHistoryOrder, so one of them must run first.
 * Separate files hold the selected and renderer device IDs.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.device2.DeviceRecord;
import app.log.Logger;

// デバイス履歴を設定ファイルに保存
public class HistoryStore {
    private static final String TAG = "d";
    /**
     * Shared static handle to HISTORY_ORDER, reassigned on each load, add or remove. It stays null
     * until one of those runs.
     */
    private static SharedPreferences historyPrefs;
    /**
     * Returns the lowest slot number missing from the order list, 0 for a null list, or -1 once
     * the list has 15 or more pieces. Unparsable pieces count toward the 15 but not toward the
     * gaps. Example: "0,1,3," sorts to [0,1,3], where index 2 holds 3, so 2 is returned. For
     * "0,1,2," no index differs and the final line returns 3.
     */
    private static int findFirstGap(String sHistoryStr) {
        if (sHistoryStr == null) {
            return 0;
        }

        String [] arrays=sHistoryStr.split(",");
        if (arrays.length >= 15)
            return -1;

        List<Integer> slist=new ArrayList<Integer>();
        for(int i =0,n=arrays.length;i<n;i++){
            try{
                slist.add(Integer.valueOf(arrays[i]));
            }catch(Exception e){
            }
        }
        Collections.sort(slist);
        for(int i =0,n=slist.size();i<n;i++){
            if(slist.get(i)!=i)
                return i;
        }

        return slist.size();
    }

    /**
     * Returns null when no order string has been saved. Otherwise it returns the records in stored
     * order, skipping slots whose loadFrom returns false. Slot files 0 to 49 are opened up front,
     * so an order entry of 50 or more throws IndexOutOfBoundsException.
     */
    public static ArrayList<DeviceRecord> loadHistory(Context context) {
        ArrayList<SharedPreferences> deviceInfoStores = new ArrayList<SharedPreferences>();
        historyPrefs =context.getSharedPreferences("HISTORY_ORDER", Context.MODE_PRIVATE);
        if (historyPrefs ==null)
            return null;
        for(int i=0;i<50;i++)
            deviceInfoStores.add(context.getSharedPreferences("History_"+i, Context.MODE_PRIVATE));

        String sHistoryStr =historyPrefs.getString("HISTORY_ORDER", null);
        if (sHistoryStr == null)
            return null;
        String [] arrays=sHistoryStr.split(",");

        List<Integer> slist=new ArrayList<Integer>();
        for(int i =0,n=arrays.length;i<n;i++){
            try{
                slist.add(Integer.valueOf(arrays[i]));
            }catch(Exception e){
            }
        }
        ArrayList<DeviceRecord> rec_history = new ArrayList<DeviceRecord>();
        for(int i=0;i<slist.size();i++){
            DeviceRecord rec=new DeviceRecord();
            if(rec.loadFrom(deviceInfoStores.get(slist.get(i)))){
                rec_history.add(rec);
            }
        }
        return rec_history;
    }

    public static String getRendererDeviceId(Context context) {
        SharedPreferences rendererPrefs = context.getSharedPreferences( "RENDERER_DEVICE_MHC_DEVICE_ID", Context.MODE_PRIVATE );
        if (rendererPrefs != null)
            return rendererPrefs.getString("RENDERER_DEVICE_MHC_DEVICE_ID", null);
        else
            return null;
    }

    /**
     * Reads the key SELECTED_DEVICE_MHCE_DEVICE_ID from the SELECTED_DEVICE_MHC_DEVICE_ID file,
     * the same key that setSelectedDeviceId writes.
     */
    public static String getSelectedDeviceId(Context context) {
        SharedPreferences selectedPrefs =context.getSharedPreferences("SELECTED_DEVICE_MHC_DEVICE_ID", Context.MODE_PRIVATE);
        if (selectedPrefs != null)
            return selectedPrefs.getString("SELECTED_DEVICE_MHCE_DEVICE_ID", null);
        else
            return null;
    }

    /**
     * clear() empties the whole renderer file, not just its one key; clearSelectedDeviceId does
     * the same for its file.
     */
    public static void clearRendererDeviceId(Context context){
        context.getSharedPreferences( "RENDERER_DEVICE_MHC_DEVICE_ID",
                Context.MODE_PRIVATE ).edit().clear().commit();
    }
    public static void clearSelectedDeviceId(Context context){
        context.getSharedPreferences("SELECTED_DEVICE_MHC_DEVICE_ID",
                Context.MODE_PRIVATE).edit().clear().commit();
    }
    // コンテントを選択した装置の履歴に登録
    public static void addHistory(Context context, DeviceRecord deviceRecord) {
        ArrayList<SharedPreferences> deviceInfoStores = new ArrayList<SharedPreferences>();
        historyPrefs =context.getSharedPreferences("HISTORY_ORDER", Context.MODE_PRIVATE);

        for(int i=0;i<15;i++)
            deviceInfoStores.add(context.getSharedPreferences("History_"+i, Context.MODE_PRIVATE));

        // Only slots 0 to 14 are searched. A slot whose KEY_UUID equals the session UDN is
        // overwritten in place, and the order string is left unchanged.
        int idx=-1;
        for(int i=0;i<deviceInfoStores.size();i++){
            String uuid=deviceInfoStores.get(i).getString("KEY_UUID","");
            if(uuid.equals(deviceRecord.session.getUdn())){
                idx=i;
                break;
            }
        }
        if(idx>=0){
            deviceRecord.saveTo(deviceInfoStores.get(idx));
            return;
        }
        int first_gap = findFirstGap(historyPrefs.getString("HISTORY_ORDER", null));
        // At -1 (15 entries) the device is not stored at all. Example: order "0,1," gives gap 2,
        // so the record is saved in History_2 and the order becomes "0,1,2,".
        if (first_gap >= 0) {
            deviceRecord.saveTo(deviceInfoStores.get(first_gap));
            StringBuilder sNewHistoryOrder = new StringBuilder(historyPrefs.getString("HISTORY_ORDER", ""));
            sNewHistoryOrder.append(first_gap).append(",");
            setHistoryOrder(sNewHistoryOrder.toString());
        }
    }

    // 選択したコンテントリストの装置IDを設定ファイルに保存
    public static void setRendererDeviceId(Context context, String sDeviceId) {
        SharedPreferences rendererPrefs =context.getSharedPreferences("RENDERER_DEVICE_MHC_DEVICE_ID", Context.MODE_PRIVATE);
        if (rendererPrefs == null)
            return;
        rendererPrefs.edit().putString("RENDERER_DEVICE_MHC_DEVICE_ID", sDeviceId).commit();
    }
    public static void setSelectedDeviceId(Context context, String sDeviceId) {
        SharedPreferences selectedPrefs =context.getSharedPreferences("SELECTED_DEVICE_MHC_DEVICE_ID", Context.MODE_PRIVATE);
        if (selectedPrefs == null)
            return;
        selectedPrefs.edit().putString("SELECTED_DEVICE_MHCE_DEVICE_ID", sDeviceId).commit();
    }

    //  コンテントリストを取得した装置IDの履歴を保存
    private static void setHistoryOrder(String historyOrder) {
        Logger.debug(TAG, "setHistoryOrder historyOrder=" + historyOrder);
        if (historyPrefs == null)
            return;
        historyPrefs.edit().putString("HISTORY_ORDER", historyOrder).commit();
    }

    /**
     * Searches all 50 slots for the record's UDN, then rewrites the order without entries whose
     * text equals that slot number. Example: order "0,2,5," with a match in slot 2 becomes "0,5,",
     * and History_2 is then cleared through removeFrom.
     */
    public static void removeHistory(Context context, DeviceRecord deviceRecord) {
        ArrayList<SharedPreferences> deviceInfoStores = new ArrayList<SharedPreferences>();
        historyPrefs =context.getSharedPreferences("HISTORY_ORDER", Context.MODE_PRIVATE);

        for(int i=0;i<50;i++)
            deviceInfoStores.add(context.getSharedPreferences("History_"+i, Context.MODE_PRIVATE));

        int idx=-1;
        for(int i=0;i<deviceInfoStores.size();i++){
            String uuid=deviceInfoStores.get(i).getString("KEY_UUID","");
            if(uuid.equals(deviceRecord.session.getUdn())){
                idx=i;
                break;
            }
        }
        String sHistoryStr =historyPrefs.getString("HISTORY_ORDER", null);
        if (sHistoryStr == null)
            return;
        String [] history_locs=sHistoryStr.split(",");
        if (history_locs == null)
            return;
        StringBuilder sNewHistoryOrder = new StringBuilder();
        try{
            String idxStr=String.valueOf(idx);
            for (int i = 0,n=history_locs.length; i < n; i++){
                if(!idxStr.equals(history_locs[i])){
                    sNewHistoryOrder.append(history_locs[i]).append(",");
                }
            }
        }catch (NumberFormatException e){
            e.printStackTrace();
            return;
        }
        // The order is rewritten before any record is removed, and it is rewritten even when no
        // slot matched. In that case only entries reading "-1" are dropped and no record is
        // touched.
        setHistoryOrder(sNewHistoryOrder.toString());
        if (idx == -1)
            return;
        deviceRecord.removeFrom(deviceInfoStores.get(idx));
    }
}
