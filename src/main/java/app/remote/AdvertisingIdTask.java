/*
 * Looks up the device's advertising ID off the main thread and hands it to a callback on the main
 * thread. The callback receives the ID, the fixed nullAdId text when the user limits ad tracking,
 * or null when Play services can't supply it.
 */
package app.remote;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingIdTask extends AsyncTask<Void, String, String> {

    private Context context;
    private AdvertisingIdCallback callback;
    /**
     * Sent in place of the real ID when limit ad tracking is on.
     */
    private String nullAdId = "00000000-0000-0000-0000-000000000000";

    public interface AdvertisingIdCallback {
        void onAdIdResult(String adId);
    }

    public AdvertisingIdTask(Context context, AdvertisingIdCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            // getAdvertisingIdInfo blocks and may not be called on the main thread, which is why
            // it runs in doInBackground.
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            if (!adInfo.isLimitAdTrackingEnabled()) {
                return adInfo.getId();
            }
            return nullAdId;
        } catch (IOException
            | GooglePlayServicesNotAvailableException
            | GooglePlayServicesRepairableException e)
        {
            // Null tells the callback that the lookup failed, as distinct from the nullAdId
            // returned for a limited-tracking user.
            return null;
        }
    }

    @Override
    protected void onPostExecute(String s) {
        if (this.callback != null) {
            this.callback.onAdIdResult(s);
        }
    }
}
