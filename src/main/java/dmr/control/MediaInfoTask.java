package dmr.control;

import android.content.Context;
import android.os.AsyncTask;

import com.zennolor.avc.diga.main.MOJApplication;

import app.dlna.control.DlnaManager;
import app.ui.AppUtils;

/**
 * Reads the current renderer's position, transport state, volume and mute off the UI thread and
 * hands them to MediaInfoTaskCallback. The result code is 0 on success and 7 when the renderer
 * gave no position.
 */
public class MediaInfoTask extends AsyncTask<Void, Void, Integer> {
    private DlnaManager service = null;
    private Object user = null;
    private MediaInfoTaskCallback callback = null;
    /** Position in whole seconds. */
    private int position = 0;
    /** Transport state: 1 playing, 2 paused, 3 stopped. */
    private int status = 0;
    private int volume = 0;
    private int mute = 0;

    /**
     * context must be the MOJApplication instance. user is handed back to the callback as it is.
     */
    public MediaInfoTask(Context context, Object user, MediaInfoTaskCallback callback) {
        this.user = user;
        this.callback = callback;

        service = ((MOJApplication) context).getDlnaManager();
    }

    @Override
    protected Integer doInBackground(Void... arguments) {
        String relTime = service.getRendererUrl();
        if (relTime == null) {
            return 7;
        }

        // The relative time is a timecode such as "00:01:30", reported as 90 seconds.
        position = AppUtils.parseTimecodeToMillis(relTime) / 1000;
        status = service.getDmrState();
        volume = service.getDmrVolume();
        mute = service.getDmrMute();
        return 0;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);

        callback.onResult(result, position, status, volume, mute, user);
    }

    public interface MediaInfoTaskCallback {
        void onResult(int resultCode, int position, int status, int volume, int mute, Object user);
    }
}
