/*
 * Base media player that subscribes to the application's DLNA manager and passes its events on to
 * at most one listener of each kind. initialize must run first: it takes the manager from the
 * application context and registers this player, and release unregisters it. onEvent sorts each
 * event by payload type, sending retry configs to the command or response listener and stream
 * parameters to the notify listener. The source, chapter and offset methods here return null or
 * zero.
 */
package player;

import android.content.Context;
import android.media.MediaPlayer;

import app.dlna.control.DlnaManager;
import app.dlna.control.IntHolder;
import app.dlna.control3.DmpRetryConfig;
import app.dlna.control3.StreamParams;
import app.parse.ConnectionState;
import app.parse.MediaItem;

import com.zennolor.avc.diga.main.MOJApplication;

import java.util.ArrayList;

public class BasePlayer extends MediaPlayer implements DlnaManager.DlnaEventListener {
    protected Context context = null;
    protected MOJApplication app = null;
    protected DlnaManager controller = null;
    CommandListener commandListener = null;
    NotifyListener notifyListener = null;
    ResponseListener responseListener = null;
    VideoListener videoListener = null;

    @Override
    public void onEvent(int type, IntHolder hint) {
        if (hint instanceof DmpRetryConfig) {
            // The value picks the route: for example 1 has bit 0x80 clear and goes to
            // notifyCommand, 129 (0x81) goes to notifyResponse, and 130 (0x82) matches neither
            // branch and is dropped.
            int index = hint.getValue();
            // values with bit 0x80 set are responses; only 129 is forwarded
            if ((index & 0x80) != 0x80) {
                notifyCommand((DmpRetryConfig) hint);
            } else if (index == 129) {
                notifyResponse((DmpRetryConfig) hint);
            }
        } else if (hint instanceof StreamParams) {
            notifyData((StreamParams) hint);
        }
    }

    public ArrayList<Integer> getChapterTimes(String path) {
        return null;
    }

    public String getLengthSeconds(String path) {
        return null;
    }

    public int getStartOffset() {
        return 0;
    }

    public int openSource(boolean state, String path, String name) {
        return 0;
    }

    /**
     * Each notify method checks its listener for null, so with no listener set the event is
     * dropped.
     */
    public void notifyCommand(DmpRetryConfig command) {
        if (commandListener != null) {
            commandListener.onCommand(command);
        }
    }

    public void notifyData(StreamParams stream) {
        if (notifyListener != null) {
            notifyListener.onNotify(stream);
        }
    }

    public void notifyResponse(DmpRetryConfig command) {
        if (responseListener != null) {
            responseListener.onResponse(command);
        }
    }

    public void setPosition(long positionMs) {
        // allows setting position of player
    }

    // methods to be overridden by derived classes

    public void initialize(Context context, int media) {
        this.context = context;
        // The cast assumes the passed context is the MOJApplication object itself; any other
        // context throws ClassCastException here.
        app = (MOJApplication) context;
        controller = app.getDlnaManager();
        // From here until release removes it, every DLNA event reaches onEvent.
        controller.addListener(this);
    }

    public void setCommandListener(CommandListener listener) {
        commandListener = listener;
    }

    public void setNotifyListener(NotifyListener listener) {
        notifyListener = listener;
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    public void onChunkSaved(String uri, String path, ConnectionState state, MediaItem item) {
    }

    // override MediaPlayer methods

    @Override
    public void release() {
        // controller is assigned only in initialize, so that must have run first; MediaPlayer is
        // released before the listener is removed.
        super.release();
        controller.removeListener(this);
    }

    public interface CommandListener {
        void onCommand(DmpRetryConfig command);
    }

    public interface NotifyListener {
        void onNotify(StreamParams dataset);
    }

    public interface ResponseListener {
        void onResponse(DmpRetryConfig command);
    }

    public interface VideoListener {
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
        void onRenderedFirstFrame();
    }
}
