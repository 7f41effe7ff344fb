package dmr.control;

import android.content.Context;
import android.os.AsyncTask;

import com.zennolor.avc.diga.main.MOJApplication;

import app.dlna.control.DlnaManager;

/**
 * Sends Stop to the current renderer off the UI thread and hands the result code to
 * StopPlaybackTaskCallback: 0 on success, 7 when the renderer refused the command.
 */
public class StopPlaybackTask extends AsyncTask<Void, Void, Integer> {
    private DlnaManager service = null;
    private Object user = null;
    private StopPlaybackTaskCallback callback = null;

    /**
     * context must be the MOJApplication instance. user is handed back to the callback as it is.
     */
    public StopPlaybackTask(Context context, Object user, StopPlaybackTaskCallback callback) {
        this.user = user;
        this.callback = callback;

        service = ((MOJApplication) context).getDlnaManager();
    }

    @Override
    protected Integer doInBackground(Void... arguments) {
        int result = service.resetDmr();
        return result >= 0 ? 0 : 7;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);

        callback.onResult(result, user);
    }

    public interface StopPlaybackTaskCallback {
        void onResult(int resultCode, Object user);
    }
}
