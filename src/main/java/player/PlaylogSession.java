/*
 * Buffers play actions for one playback and hands them all to the application's API client in a
 * single upload call, together with the player state and media item given at construction. Actions
 * are recorded only while the client reports itself connected, and each one carries a timestamp.
 */
package player;

import android.content.Context;

import com.zennolor.avc.diga.main.MOJApplication;

import app.parse.ConnectionState;
import app.parse.MediaItem;
import app.remote.DigaApiClient;
import app.remote.PlayAction;
import app.ui.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import app.log.Logger;

public class PlaylogSession {
    private static final String NOME = "w";
    private ArrayList<PlayAction> entries;
    private Context context;
    private ConnectionState playerInfo;
    private MediaItem config;

    public PlaylogSession(Context context, ConnectionState playerInfo, MediaItem config) {
        this.entries = new ArrayList<>();
        this.context = context;
        this.playerInfo = playerInfo;
        this.config = config;
    }

    void addEntry(int action, int milliseconds) {
        if (((MOJApplication)context).getDigaApiClient().isConnected()) {
            // The timestamp is GMT shifted forward nine hours, so 15:00 GMT is formatted as 00:00
            // of the next day.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            calendar.add(Calendar.HOUR_OF_DAY, 9);
            String date = AppUtils.formatDateTimeDigits(calendar);
            Logger.debug(NOME, "PLAYLOG action "+action + " "+(milliseconds / 1000) + " "+date);
            // Milliseconds are cut to whole seconds by integer division, so 1999 ms is stored as
            // 1.
            PlayAction entry = new PlayAction(action, milliseconds / 1000, date);
            entries.add(entry);
        }
    }

    void upload(DigaApiClient.BatchCallback callback) {
        // When logging is disabled, nothing is sent and the callback gets 3 (cancelled), so the
        // queue keeps this session and stops its chain.
        if (((MOJApplication)context).getDigaApiClient().isConnected()) {
            ((MOJApplication)context).getDigaApiClient().uploadEntries(entries, config, playerInfo, callback);
        } else {
            callback.onResult(3, null);
        }
    }
}
