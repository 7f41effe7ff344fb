/*
 * Runs playback of a small playlist of media items. It gets a connection from ConnectionManager
 * and a stream session from DtcpManager, feeds both to a VideoPlayer, and reports progress to
 * PlayerListener callbacks on the main thread. Public calls and player or connection callbacks
 * post Runnables to one BackgroundWorker and take the static LOCK, so changes to playState and
 * currentItem happen in queue order. The usual path is: playItem or playTunerList builds the
 * playlist; startPlayer registers receivers and services; a connection status lets startTsPlayer
 * build the player; prepare wires it; onPrepared polls until it plays and starts the one-second
 * tick. Errors retry through restartMediaPlayer within per-item limits, and otherwise reach
 * handleFatalError through errorHandler, while finishPlayer and suspendPlayer release everything
 * through releaseAll.
 */
package player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceView;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.service.MOJService;
import com.zennolor.avc.diga.moj.R;

import app.config.AppConfig;
import app.log.Logger;
import app.device2.DeviceRecord;
import app.parse.ConnectionState;
import app.parse.MediaItem;
import app.parse.UrlBuilder;
import app.connection.ConnectionManager;
import app.sylevex.DtcpManager;
import app.dlna.control3.DmpRetryConfig;
import app.dlna.control3.StreamParams;
import app.ui.AppUtils;
import app.ui.BackgroundWorker;
import app.ui.DigitalOutDetector;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implements six VideoPlayer listener interfaces. prepare registers this object on each new
 * VideoPlayer, and stopMediaPlayer clears it again before the player is released. Each callback
 * only posts work to the worker, so player threads never change state directly.
 */
@SuppressWarnings("all")
public class DlnaPlayerController implements VideoPlayer.CompletionListener, VideoPlayer.ErrorListener, VideoPlayer.PreparedListener, VideoPlayer.BufferListener, VideoPlayer.InfoListener, VideoPlayer.VideoSizeListener
{
    /* content type */
    public enum ContentType {
        /** ad */
        AD,
        /** tuner */
        TUNER,
        /** record */
        REC,
        /** channel */
        CHANNEL,
    }

    // log tag
    private static final String TAG = "i";

    /**
     * Source of resources, managers, settings and the selected device record. It is set once in
     * the constructor and used by almost every method.
     */
    private MOJApplication app = null;
    /**
     * A single queue for every state change. Tasks posted here run one after another and take
     * LOCK, which is what orders connection statuses, player events and user requests against each
     * other.
     */
    private BackgroundWorker worker = null;
    /**
     * Non-null only between ensureTsPlayer (outside tuner mode) and releaseTsPlayer. isPlayerStale
     * treats null as stale, so a player built before a release is abandoned at the next prepare or
     * start check.
     */
    private ConnectionManager connectionManager = null;
    /**
     * Created and initialized asynchronously by initStreamSession, and cleared by
     * releaseStreamSession. waitStreamReady polls it, so it must be non-null whenever
     * startTsPlayer runs.
     */
    private DtcpManager dtcpManager = null;
    /**
     * Taken from app.isActive() once, at construction. It decides whether initConnector and
     * releaseConnector touch the digital-out detector at all.
     */
    private boolean useDlna = true;
    private DigitalOutDetector connector = null;
    /**
     * Pairs registerPlaybackUrl with unregisterPlaybackUrl, so getContentTotal runs only after
     * countContent was actually called for the current stream.
     */
    private boolean urlRegistered = false;

    /**
     * Last connection status accepted from tsListener. startTsPlayer switches on it: 1 and 3 build
     * a player on different ports, 2 returns quietly, and 4 counts a connect retry. The initial 4
     * makes startMediaPlayer wait for a status, while tuner mode sets 1 directly.
     */
    private int connectType = 4;
    /**
     * Message text that came with the last accepted status. When connect retries run out,
     * startTsPlayer checks its prefix to choose between the NAT-type message and the generic
     * device message.
     */
    private String errorCode = null;
    /**
     * Session number of the last accepted status. isPlayerStale and tsListener compare it with
     * connectionManager.getNetworkState() to detect a newer connection.
     */
    private int sessionId = 0;
    /**
     * The current VideoPlayer. The player callbacks compare their argument with this field, so
     * events from a player already replaced by a restart are dropped.
     */
    private VideoPlayer dlnaPlayer = null;
    /**
     * Reset to -1 by playItem and playTunerList. While an ad plays, each tick stores the ad
     * position in whole seconds here. It is then passed as the chapterIdx argument of onFixResult.
     */
    private int skipThresholdSec = -1;

    private SurfaceView surfaceView = null;
    /**
     * chapterForward treats a findChapter result equal to this value as no move.
     */
    private int chapterIndex = -1;
    /**
     * Step for skipBack. A position under 10 s is clamped to 0, not made negative.
     */
    private int backSkipMs = 10000;
    /**
     * Step for skipForward. A request whose target passes durationSec * 1000 is dropped.
     */
    private int skipForwardMs = 30 * 1000;	// 30 sec
    private int timeoutMs = 60 * 1000;
    /**
     * Width of the end window in seconds. Inside it, stopMediaPlayer and reportPosition save a
     * resume point of 0, errors finish instead of retrying, seekPlayer finishes, and the tick task
     * watches for a frozen position.
     */
    private int endMarginSec = 5; // sec
    /**
     * Set when a restart is needed while paused. unpausePlayer consumes it by restarting the
     * stream instead of resuming the old player, and pausePlayer clears it.
     */
    private boolean resumeRequested = false;
    /**
     * Tags collected during a playback attempt: [A] and [D] for connect failures, [B] for player
     * errors, [C] for DLNA errors, and [E] for stream resolve failures. It is cleared when
     * playback starts and in startPlayer, and it is passed by reference with error messages.
     */
    private ArrayList<String> errorLog = new ArrayList<String>();

    private IntentFilter noisyFilter = null;
    private NoisyReceiver noisyReceiver = null;
    /**
     * Set by playItem when its position is non-zero, and switched by restartMediaPlayer. In this
     * mode no ConnectionManager is used, connectType is 1, and startTsPlayer builds the player in
     * mode 3.
     */
    private boolean tunerMode = false;
    /**
     * Position given to playItem. It is passed to each new VideoPlayer as its start value, and in
     * tuner mode it is reported as the fixed time in onFixResult.
     */
    private int initialSeekSec = 0;
    /**
     * Set by onBuffer just before finishPlayer for one event code. stopMediaPlayer then saves a
     * resume point of 0 even for an item that never connected, and resets the flag afterwards.
     */
    private boolean finalizeNotified = false;
    private ArrayList<PlaybackItem> playlist = new ArrayList<>();
    /**
     * Index that startMediaPlayer uses only when currentItem is null. startPlayerAt, playTunerList
     * and playItem move it.
     */
    private int playlistIndex = 0;

    /**
     * Item being played. It is picked from the playlist by startMediaPlayer and cleared by
     * finishPlayer. Tasks such as skipBack, pausePlayer and isAdPlaying read it without a null
     * check, so they need a started player.
     */
    private PlaybackItem currentItem = null;
    /**
     * One of the PLAYER_STATE_ values. It is written only on the worker under LOCK, apart from
     * reads in the listener registration methods.
     */
    private int playState = PLAYER_STATE_FINISH;

    /**
     * Records which entry point built the playlist. Only isTunerPlayer reads it.
     */
    private enum PlayerMode {
        MODE_NORMAL_PLAYER,
        MODE_TUNER_PLAYER,
    }

    // player mode
    private PlayerMode playerMode;

    // player events listener interface
    public interface PlayerListener {

        /**
         * This callback is called when the connection state changes.
         *
         * @param item current playing data
         * @param connectStatus new connection state
         */
        void onConnectStateChanged(DlnaPlayerController.PlaybackItem item, int connectStatus);

        /**
         * This callback is called when the content list is created.
         *
         * @param contentList content list
         * @param contentIndex index of the content to play
         */
        void onContentList(ArrayList<PlaybackItem> contentList, int contentIndex);

        /**
         * This callback is called when player fixed playing position(s).
         *
         * @param item current playing data
         * @param chapterIdx chapter index
         * @param seekedMillis start seek position
         */
        void onFixResult(PlaybackItem item, int chapterIdx, int seekedMillis);

        /**
         * This callback is called when the video size changes.
         */
        void onVideoSize(int position, int duration, int screenSize, float ratio);

        /**
         * This callback is called when connecting.
         *
         * @param item current playing data
         */
        void onConnecting(PlaybackItem item);

        /**
         * This callback is called when player connect.
         *
         * @param item current playing data
         */
        void onConnected(PlaybackItem item);

        /**
         * This callback is called when preparing player.
         *
         * @param item current playing data
         */
        void onPreparing(PlaybackItem item);

        /**
         * This callback is called on start player.
         *
         * @param item current playing data
         */
        void onStart(PlaybackItem item);

        /**
         * This callback is called on being first frame to render.
         */
        void onFirstFrame();

        /**
         * This callback is called when the digital out state changes.
         *
         * @param isDigitalOut digital out detected or not
         */
        void onDigitalOutDetected(boolean isDigitalOut);

        /**
         * This callback is called before the content changes.
         *
         * @param item next playing data
         */
        void onContentChanging(PlaybackItem item);


        /**
         * This callback is called on pausing playback.
         *
         * @param item current playing data
         */
        void onPause(PlaybackItem item);

        /**
         * This callback is called on update playback position.
         *
         * @param item - item data
         */
        void onItemUpdated(PlaybackItem item);

        /**
         * This callback is called on suspending playback.
         *
         * @param item current playing data
         */
        void onSuspend(PlaybackItem item);

        /**
         * This callback is called on the end of playback.
         *
         * @param item current playing data
         */
        void onFinish(PlaybackItem item);

        /**
         * This callback is called on playback debugger detected.
         */
        void onDebuggerDetected();

        /**
         * This callback is called on playback error.
         *
         * @param msg Error message
         * @param errorLog Error codes
         */
        void onError(String msg, ArrayList<String> errorLog);

    }

    /**
     * States usually move from FINISH to CONNECT (playlist built), CONNECTING, CONNECTED,
     * PREPARING, and then PLAYING, which toggles with PAUSING. The seek methods jump back to
     * PREPARING. ERROR and SUSPENDED halt the machine until startPlayer, and isActive counts every
     * state except FINISH and CONNECT.
     */
    private static final int PLAYER_STATE_FINISH = 1;
    private static final int PLAYER_STATE_CONNECT = 2;
    private static final int PLAYER_STATE_CONNECTING = 3;
    private static final int PLAYER_STATE_CONNECTED = 4;
    private static final int PLAYER_STATE_PREPARING = 5;
    private static final int PLAYER_STATE_PLAYING = 6;
    private static final int PLAYER_STATE_PAUSING = 7;
    private static final int PLAYER_STATE_ERROR = 8;
    private static final int PLAYER_STATE_SUSPENDED = 9;

    // handler messages
    public class ErrorMessage {
        String message;
        ArrayList<String> choices;
    }

    /**
     * Reacts to audio becoming noisy, such as an output being unplugged. An item flagged isLive
     * (every non-tuner item, see buildItem) is force-paused while the app is in the foreground.
     * Anything else finishes playback.
     */
    private class NoisyReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
                if ((true == app.getAppContext().isForeground())
                        && (null != currentItem)
                        && (true == currentItem.isLive)) {
                    // force is true, so the pause skips the "tuner" type check in pausePlayer.
                    pausePlayer(true);
                } else {
                    finishPlayer();
                }
            }
        }
    }

	/**
	 * Appended as an HTML anchor by showErrorWithInfo when more information is requested.
	 */
	private static String SUPPORT_URL = " https://support.example/player/";

    /**
     * Static, so every controller instance shares it. Worker tasks and startTsPlayer take it, and
     * Java monitors are reentrant, so startTsPlayer can be called from a task that already holds
     * it.
     */
    private static final Object LOCK = new Object();
    /**
     * Copy-on-write, so the main-thread loops in the notify methods iterate over a snapshot while
     * other threads add or remove listeners.
     */
    private CopyOnWriteArrayList<PlayerListener> listeners = null;

    /**
     *
     * * @param app application instance
     */
    public DlnaPlayerController(MOJApplication app) {
        // useDlna is read only here, so later changes to app.isActive() do not affect the
        // digital-out detector.
        this.app = app;
        this.listeners = new CopyOnWriteArrayList<PlayerListener>();
        this.useDlna = app.isActive();
        worker = new BackgroundWorker("MOJMediaPlayerTaskHandler");
    }

    /**
     * Even a delay of 0 goes through errorHandler and is then re-posted to the worker. The fatal
     * error is therefore handled after the running task releases LOCK. The errorLog reference is
     * stored as it is, so entries added before handling appear in the message.
     */
    private void sendErrorMessage(String msg, ArrayList<String> errorLog, int delay){
        ErrorMessage error = new ErrorMessage();
        error.message = msg;
        error.choices = errorLog;
        Message message = Message.obtain();
        message.obj = error;
        errorHandler.sendMessageDelayed(message, delay);
    }

    /**
     * Chooses the broadcast-prohibited text for "tuner" items and the generic device text
     * otherwise. It needs currentItem.
     */
    private void showProhibitedError(int delay) {
        String msg;
        if (currentItem.item.type.equals("tuner")){
            msg = app.getResources().getString(R.string.error_message_p2p_bc_prohibited);
        } else {
            msg = app.getResources().getString(R.string.error_message_mobile_and_device_err);
        }
        sendErrorMessage(msg, errorLog, delay);
    }
    
    /**
     * Builds an HTML fragment that links to AppConfig.getHelpUrl(). Listeners receive the message
     * as HTML.
     */
    private void showErrorWithLink(String msg, boolean showMoreInfo, int delay) {
        if (showMoreInfo) {
            msg += "<BR> <a href=";
            msg += AppConfig.getHelpUrl();
            msg += ">";
            msg += app.getResources().getString(R.string.link_to_more_detail);
            msg += "</a>";
        }
        sendErrorMessage(msg, errorLog, delay);
    }
    /**
     * Same as showErrorWithLink, but links to SUPPORT_URL with the more-info label.
     */
    private void showErrorWithInfo(String msg, boolean showMoreInfo, int delay) {
        if (showMoreInfo) {
            msg += "<BR> <a href=";
            msg += SUPPORT_URL;
            msg += ">";
            msg += app.getResources().getString(R.string.error_message_more_info);
            msg += "</a>";
        }
        sendErrorMessage(msg, errorLog, delay);
    }

    private void clearPlaylist() {
        this.playlist.clear();
    }

    /**
     * An ad item needs numeric ad.duration and ad.adTime. Integer.parseInt throws
     * NumberFormatException otherwise, from inside the posted playItem task. Resume, record and
     * report flags are all off for ads.
     */
    private PlaybackItem buildAdItem(MediaItem adContentItem, ConnectionState customState) {
        PlaybackItem item = new PlaybackItem();

        item.contentType = ContentType.AD;
        item.isLive = false;
        item.item = adContentItem;
        item.source = customState;
        item.durationSec = Integer.parseInt(adContentItem.ad.duration);
        item.startSec = 0;
        item.positionMs = 0;
        item.subtitle = item.displayName = adContentItem.ad.title;
        item.detailA = null;
        item.detailB = null;
        item.connectRetries = 0;
        // With a maximum of 1, the first disconnect status (connectType 4) already reports an
        // error. onPrepared raises this to 3 once playback has started.
        item.maxConnectRetries = 1;
        item.playRetries = 0;
        item.errorPosSec = -1;
        item.connected = false;
        item.resumable = false;
        item.reported = false;
        item.recordable = false;
        item.adTimeSec = Integer.parseInt(adContentItem.ad.adTime);

        return item;
    }

    /**
     * Type "tuner" maps to TUNER, "channel" to CHANNEL, and every other value, "rec" included, to
     * REC. For CHANNEL and REC the formatted date is appended, then the channel name for any type.
     * For example, title "News" on channel "Ch1" becomes "News <date> Ch1".
     */
    private PlaybackItem buildItem(MediaItem mediaItem, ConnectionState customState) {
        String displayName = mediaItem.title;
        String displayId = null;

        ContentType contentType;
        if (mediaItem.type.equals("tuner")) {
            contentType = ContentType.TUNER;
        } else if (!mediaItem.type.equals("rec") && mediaItem.type.equals("channel")) {
            contentType = ContentType.CHANNEL;
        } else {
            contentType = ContentType.REC;
        }
        if ((contentType == ContentType.CHANNEL) || (contentType == ContentType.REC)) {
            if((displayName != null) && (mediaItem.date != null)) {
                displayName += " " +  AppUtils.formatLocalDate(mediaItem.date, app.getApplicationContext());
            }
        }
        if((displayName != null) && (mediaItem.channelName != null)) {
            displayName += " " + mediaItem.channelName;
        }
        // Bit 0 of flags cleared means recordable. For example, "6" gives 6 & 1 = 0 and true,
        // while "5" gives false. A null or non-numeric flags string throws NumberFormatException.
        boolean recordable = ((Integer.parseInt(mediaItem.flags) & 0x01) == 0);
        // CHANNEL and REC items are identified by title, others by channel name. This value goes
        // into displayName, while the composite string goes into subtitle.
        if ((contentType == ContentType.CHANNEL) || (contentType == ContentType.REC)) {
            displayId = mediaItem.title;
        } else {
            displayId = mediaItem.channelName;
        }

        PlaybackItem item = new PlaybackItem();

        item.contentType = contentType;
        // Every type except "tuner" is flagged live, and NoisyReceiver pauses only flagged items.
        item.isLive = !mediaItem.type.equals("tuner");
        item.item = mediaItem;
        item.source = customState;
        // A missing duration gives 0, which disables the tick timer in onPrepared, blocks every
        // skipForward, and makes startTsPlayer restart from 0.
        item.durationSec = (mediaItem.duration != null) ? Integer.parseInt(mediaItem.duration) : 0;
        // With no resume position, startSec is -1 and positionMs is -1000 until startTsPlayer
        // computes the real start. prepare seeks only when startSec is above 0.
        item.startSec = (mediaItem.resumePosition != null) ? Integer.valueOf(mediaItem.resumePosition) : -1;
        item.positionMs = item.startSec * 1000;
        item.displayName = displayId;
        item.subtitle = displayName;
        item.detailA = mediaItem.detailA;
        item.detailB = mediaItem.detailB;
        item.connectRetries = 0;
        item.maxConnectRetries = 1;
        item.playRetries = 0;
        item.connected = false;
        item.resumable = false;
        item.reported = false;
        item.recordable = recordable;
        item.errorPosSec = -1;
        item.adTimeSec = 0;

        return item;
    }

    /**
     * The player is stopped first, so its resume point is reported while the player and connection
     * still exist. The connection, stream session, noisy receiver, digital-out detector and media
     * service are released after it.
     */
    private void releaseAll() {
        Logger.d(TAG, "finishMediaPlayer " + playState);
        stopMediaPlayer();
        releaseTsPlayer();
        releaseStreamSession();
        unregisterNoisyReceiver();
        releaseConnector();
        stopMediaService();
    }

    /**
     * Ads bypass the connection: VideoPlayer mode 2 starts at 0 with the ad URL. The state goes
     * straight to CONNECTED so prepare's state check passes, and isPlayerStale always returns
     * false for ads.
     */
    private void startAdPlayer(){
        Logger.d(TAG, "startAdMediaPlayer " + playState);
        dlnaPlayer = new VideoPlayer(app, 2, currentItem.item, 0, currentItem.source);
        currentItem.errorPosSec = -1;

        playState = PLAYER_STATE_CONNECTED;
        notifyConnected(currentItem);
        currentItem.url = currentItem.item.ad.url;
        currentItem.positionMs = 0;
        prepare();
    }

    /**
     * In tuner mode this only sets connectType 1. Otherwise it attaches the manager once, resets
     * connectType to 4 so startMediaPlayer waits, and requests a connection whose statuses arrive
     * through tsListener.
     */
    private void ensureTsPlayer() {
        if (tunerMode) {
            this.connectType = 1;
        } else {
            if (connectionManager == null) {
                this.connectType = 4;
                connectionManager = app.getConnectionManager();
                connectionManager.attach(app.getApplicationContext());
                connectionManager.addListener(this.connectType, tsListener);
                connectionManager.requestConnect();
            }
        }
    }

    /**
     * Registers the digital-out listener only once and only when useDlna was true at construction.
     */
    private void initConnector() {
        if ((useDlna)
        &&  (connector == null)) {
            connector = app.getDigitalOutDetector();
            connector.addListener(connectorListener);
            connector.register(app.getApplicationContext());
        }
    }

    /**
     * Starts asynchronous initialization with mode 2 in tuner mode and 1 otherwise.
     * waitStreamReady later blocks until it is done.
     */
    private void initStreamSession() {
        if (dtcpManager == null) {
            dtcpManager = app.getDtcpManager();
            dtcpManager.initializeAsync(app.getApplicationContext(), null, (tunerMode ? 2 : 1));
        }
    }

    /**
     * An index at or past the end gives null. A negative index throws IndexOutOfBoundsException
     * from ArrayList.get.
     */
    private PlaybackItem getPlaylistItem(int index) {
        PlaybackItem item;
        if (index < this.playlist.size()) {
            item = this.playlist.get(index);
        } else {
            item = null;
        }
        return item;
    }

    /**
     * Asks the current player for a value for the stream URL. startTsPlayer uses it as the start
     * position when the stored resume position is negative.
     */
    private String resolveMediaKey(String key) {
        String result = dlnaPlayer.getNameForKey(key);
        return result;
    }

    private void registerPlaybackUrl() {
        if (tunerMode) {
            return;
        }
        DeviceRecord dlnaRecord = app.findSelectedItem();

        String ipAddress = app.getIpAddress();
        String urlPath = dlnaRecord.session.getControlPath();
        String portNumber = dlnaRecord.session.getControlPort();
        if ((ipAddress != null)&&( urlPath != null)&&(portNumber != null)){
            StringBuilder sb = new StringBuilder();
            sb.append("http://");
            sb.append(ipAddress);
            sb.append(":");
            sb.append(portNumber);
            sb.append(urlPath);
            String url = sb.toString();
            app.getDlnaManager().countContent(Locale.getDefault().toString(), url);	// post content url
            urlRegistered = true;
        }
    }

    /**
     * Undoes registerPlaybackUrl at most once per registration. stopMediaPlayer calls it on every
     * stop.
     */
    private void unregisterPlaybackUrl() {
        if (tunerMode) {
            return;
        }

        if (urlRegistered) {
            app.getDlnaManager().getContentTotal(); // delete content url
            urlRegistered = false;
        }
    }

    /**
     * Registers at most once. unregisterNoisyReceiver clears the field so the next startPlayer can
     * register again.
     */
    private void registerNoisyReceiver() {
        if (noisyReceiver == null) {
            noisyReceiver = new NoisyReceiver();
            noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            app.getApplicationContext().registerReceiver(noisyReceiver, noisyFilter);
        }
    }

    private void unregisterNoisyReceiver() {
        if (noisyReceiver != null) {
            app.getApplicationContext().unregisterReceiver(noisyReceiver);
            noisyReceiver = null;
        }
    }

    /**
     * Returns in ERROR. It picks the playlist item only when none is current, announces it, and
     * plays an ad at once. For other items it starts the stream now only if a usable status is
     * already known. With connectType 4 it leaves the state CONNECTING, and tsListener calls
     * startTsPlayer when a status arrives.
     */
    private void startMediaPlayer() {
        Logger.d(TAG, "startMediaPlayer " + playState);
        if (playState == PLAYER_STATE_ERROR) {
            return;
        }
        if (currentItem == null) {
            currentItem = getPlaylistItem(playlistIndex);
        }
        playState = PLAYER_STATE_CONNECTING;
        notifyConnecting(currentItem);
        notifyContentChanging(currentItem);
        if (currentItem.contentType == ContentType.AD) {
            startAdPlayer();
        } else {
            // connection state 4 waits for the next status update
            if (connectType != 4) {
                startTsPlayer();
            }
        }
    }

    /**
     * Acts only in an active state. The old player is stopped, which saves its resume point,
     * before currentItem switches. If worker.hasPending() is true, the start is left to later
     * tasks and the state stays CONNECTING.
     */
    private void startMediaPlayerAt(int index) {
        Logger.d(TAG, "startMediaPlayerWithContentIdx " + playState);
        if ((playState != PLAYER_STATE_FINISH) && (playState != PLAYER_STATE_ERROR) && (playState != PLAYER_STATE_SUSPENDED)) {
            playState = PLAYER_STATE_CONNECTING;
            notifyConnecting(currentItem);
            stopMediaPlayer();
            currentItem = getPlaylistItem(index);
            if (worker.hasPending()) {
                return;
            }
            startMediaPlayer();
        }
    }

    /**
     * Uses startForegroundService when app.getBackgroundPlaySetting() is nonzero; Android then requires the
     * service to call startForeground promptly.
     */
    private void startMediaService() {
        // Returns early when the service reports it is already running, so repeated startPlayer
        // calls start it only once.
        if (MOJService.isRunning()) {
            return;
        }
        Intent intent = new Intent(app, MOJService.class);
        if (app.getBackgroundPlaySetting() == 0) {
            app.startService(intent);
        } else {
            app.startForegroundService(intent);
        }
    }

    private void stopMediaService() {
        Intent intent = new Intent(app, MOJService.class);
        app.stopService(intent);
    }

    /**
     * Requires a non-null currentItem.
     */
    private boolean isAdPlaying(){
        return (currentItem.contentType == ContentType.AD);
    }

    /**
     * Returns true when the manager is gone or its network state has moved past the session
     * recorded from the last accepted status. prepare and onPrepared then abandon a player built
     * for an earlier connection. Tuner mode and ads are never stale.
     */
    private boolean isPlayerStale(){
        if (tunerMode) {
            return false;
        }
        if (isAdPlaying()){
            return false;
        }
        return ((connectionManager == null) || (this.sessionId != connectionManager.getNetworkState()));
    }

    /**
     * Receives connection status from the ConnectionManager and replays it on worker under
     * LOCK, so it is ordered with the other queued player tasks.
     */
    private ConnectionManager.StatusListener tsListener = new ConnectionManager.StatusListener(){
        @Override
        public void onStatusChanged(int status, String msg, int nSession) {
            // Only the session number is checked on the manager's thread. All the rest runs later
            // on the worker.
            worker.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (LOCK) {
                        // Nothing to do if idle
                        if (playState == PLAYER_STATE_FINISH) {
                            return;
                        }
                        // ignore updates of an outdated session
                        if ((connectionManager == null) || (nSession != connectionManager.getNetworkState())) {
                            return;
                        }
                        // Reconnection
                        if (nSession != sessionId) {
                            // A new session resets both retry counters, so a reconnection gets the
                            // full retry allowance again.
                            if (currentItem != null) {
                                currentItem.connectRetries = 0;
                                currentItem.playRetries = 0;
                            }
                        }
                        // Tracking status
                        connectType = status;
                        errorCode = msg;
                        sessionId = nSession;
                        // Listeners hear about the status even during an ad, but the state machine
                        // ignores it then.
                        notifyConnectStateChanged(currentItem, status);

                        if (isAdPlaying()) {
                            // this status update is ignored while advertisement playback
                            return;
                        }
                        // CONNECTING starts the stream. An active player is rebuilt for the new
                        // status. While paused, the rebuild is deferred to unpausePlayer through
                        // resumeRequested.
                        if (playState == PLAYER_STATE_CONNECTING) {
                            startTsPlayer();
                        } else if ((playState == PLAYER_STATE_CONNECTED)
                                || (playState == PLAYER_STATE_PREPARING)
                                || (playState == PLAYER_STATE_PLAYING)) {
                            restartMediaPlayer(tunerMode);
                        } else if (playState == PLAYER_STATE_PAUSING) {
                            resumeRequested = true;
                        }
                    }
                }
            });
        }
    };

    /**
     * Runs only in CONNECTING. It blocks on the worker until the stream session is initialized,
     * builds a VideoPlayer whose mode and port depend on tuner mode and connectType, and resolves
     * the stream. It then builds the URL, fixes the start second and calls prepare. Error paths
     * return with the state still CONNECTING or hand the error to errorHandler.
     */
    private void startTsPlayer() {
        Logger.d(TAG, "startTsMediaPlayer " + playState);
        synchronized (LOCK) {
            if (playState != PLAYER_STATE_CONNECTING) {
                return;
            }
            String srcUrl;
            String dtcpUrl;
            String reason;
            // The local IP address doubles as the source argument for resolveResume and the URL
            // builders.
            String nowMp4SrcUrl = app.getIpAddress();
            DeviceRecord dlnaServerRecord = app.findSelectedItem();
            /* wait ready for stream session */
            waitStreamReady();
            // Tuner mode ignores connectType and always uses mode 3 with the Inet port and
            // quality.
            if (tunerMode) {
                this.dlnaPlayer = new VideoPlayer(this.app, 3, currentItem.item, initialSeekSec, currentItem.source);
                srcUrl = dlnaServerRecord.session.getDtcpPortInet();
                dtcpUrl = dlnaServerRecord.resolveInetQuality();
            } else {
                // When app.hasPair returns true for the item's pairing id, the pairing-expired
                // message is shown without a link and nothing is built.
                if (this.app.hasPair(currentItem.item.pairingId)) {
                    reason = app.getResources().getString(R.string.error_pairing_expired_for_play);
                    showErrorWithInfo(reason, false, 0);
                    return;
                }
                switch (this.connectType) {
                    case 1:
                        this.dlnaPlayer = new VideoPlayer(this.app, 0, currentItem.item, initialSeekSec, currentItem.source);
                        srcUrl = dlnaServerRecord.session.getDtcpPortInet();
                        dtcpUrl = dlnaServerRecord.resolveInetQuality();
                        break;
                    case 2:
                        return;
                    case 3:
                        // On connection type 3, a recordable item is refused: resumable ones get
                        // the device message with a link, others the prohibited message. Only
                        // non-recordable items continue, using the home port and quality.
                        if (currentItem.recordable){
                            if (currentItem.resumable){
                                reason = this.app.getResources().getString(R.string.error_message_mobile_and_device_err);
                                showErrorWithInfo(reason, true, 0);
                                return;
                            } else {
                                showProhibitedError(0);
                                return;
                            }
                        }
                        this.dlnaPlayer = new VideoPlayer(this.app, 1, currentItem.item, initialSeekSec, currentItem.source);
                        srcUrl = dlnaServerRecord.session.getDtcpPortHome();
                        dtcpUrl = dlnaServerRecord.resolveHomeQuality();
                        break;
                    // Counts disconnect statuses and reports only when the maximum is reached,
                    // always returning so the state stays CONNECTING. Before playback has started
                    // the maximum is 1, so the first one reports. Afterwards it is 3, so the third
                    // status counted since the last reset reports.
                    case 4:
                        currentItem.connectRetries++;
                        Logger.e(this.app.getApplicationContext(), TAG, "DISCONNECT retry" + currentItem.connectRetries);
                        Logger.d("TEST", "TEST startTsMediaPlayer connectRetry = " + currentItem.connectRetries + "/" + currentItem.maxConnectRetries + " playRetry =" + currentItem.playRetries);
                        if (currentItem.connectRetries >= currentItem.maxConnectRetries) {
                            if (this.errorCode.startsWith("4026") ) {
                                this.errorLog.add("[D]");
                                reason = this.app.getResources().getString(R.string.error_message_nat_type_error);
                                showErrorWithLink(reason, true, 0);
                            } else {
                                this.errorLog.add("[A]");
                                reason = this.app.getResources().getString(R.string.error_message_mobile_and_device_err);
                                showErrorWithInfo(reason, true, 0);
                            }
                        }
                        return;
                    default:
                        return;
                }
            }
            // CONNECTED is set before resolving, so the delayed restart below still passes
            // restartMediaPlayer's active-state check.
            this.playState = PLAYER_STATE_CONNECTED;
            app.setUnusedValue("PLAYER_STATE_CONNECTED");
            notifyConnected(currentItem);
            currentItem.connectRetries = 0;
            // A negative result means the stream could not be resolved. playRetries 0 and 1 each
            // queue a restart after a 5 s sleep, and the sleep blocks the worker queue. At 2 the
            // DLNA error is shown, so an item gets three attempts in all.
            int streamErrno = this.dlnaPlayer.resolveResume(currentItem.item.dtcp, nowMp4SrcUrl, srcUrl);
            if (streamErrno < 0) {
                this.errorLog.add("[E]");
                Logger.d("TEST", "TEST startTsMediaPlayer [E] connectRetry = " + currentItem.connectRetries + "/" + currentItem.maxConnectRetries + " playRetry =" + currentItem.playRetries);
                if (currentItem.playRetries < 2) {
                    currentItem.playRetries++;
                    worker.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(5000);
                            } catch (Exception e) {
                                // ignore signal interrupted
                            }
                            restartMediaPlayer(tunerMode);
                        }
                    });
                } else {
                    reason = this.app.getResources().getString(R.string.error_message_player_dlna_err);
                    showErrorWithInfo(reason, true, 0);
                }
                return;
            }
            // Registration comes only after the stream resolved, so a failed resolve leaves
            // nothing to unregister.
            registerPlaybackUrl();
            currentItem.url = UrlBuilder.buildStreamUrl(nowMp4SrcUrl, dlnaServerRecord, currentItem.item, dtcpUrl);
            // A negative stored resume position is replaced by the player's value for the stream
            // URL. A null position falls through to 0 below. A non-numeric string makes
            // Integer.valueOf throw NumberFormatException.
            String startAfter = currentItem.item.resumePosition;
            if ((startAfter != null) && (Integer.valueOf(startAfter) < 0)) {
                startAfter = resolveMediaKey(currentItem.url);
            }
            // Chapter times are fetched only on connectType 1. chapterBack and chapterForward do
            // nothing while the list is null.
            if (this.connectType == 1) {
                String url = UrlBuilder.buildChapterListUrl(nowMp4SrcUrl, dlnaServerRecord, currentItem.item);
                currentItem.chapterTimes = this.dlnaPlayer.getChapterTimes(url);
            }
            startAfter = (startAfter == null) ? "0" : startAfter;
            currentItem.startSec = Integer.parseInt(startAfter);
            // A start within endMarginSec of the end restarts from 0. With a duration of 600,
            // start 596 gives 601 >= 600 and becomes 0, while 594 stays. With an unknown duration
            // of 0, every start of -5 or more becomes 0.
            if ((currentItem.startSec + this.endMarginSec) >= currentItem.durationSec) {
                currentItem.startSec = 0;
            }
            currentItem.positionMs = currentItem.startSec * 1000;
            currentItem.errorPosSec = -1;
            /* prepare player */
            prepare();
        }
    }

    /**
     * Runs only from CONNECTED with a current connection. It moves to PREPARING, wires the display
     * and listeners, seeks to a positive resume start, and then sets the source and prepares.
     */
    private void prepare() {
        Logger.d(TAG, "prepare " + playState);
        if (playState != PLAYER_STATE_CONNECTED) {
            return;
        }
        if (isPlayerStale()) {
            return;
        }
        playState = PLAYER_STATE_PREPARING;
        app.setUnusedValue("PLAYER_STATE_PREPARING");
        notifyPreparing(currentItem);
        if(surfaceView != null){
            dlnaPlayer.setDisplay(surfaceView.getHolder());
        } else {
            dlnaPlayer.setDisplay(null);
        }
        dlnaPlayer.setVideoSizeListener(this);
        dlnaPlayer.setCompletionListener(this);
        dlnaPlayer.setErrorListener(this);
        // Ads get no buffer or info listener, so onBuffer and onInfo never see events from an ad
        // player.
        if (!isAdPlaying()) {
            dlnaPlayer.setBufferListener(this);
            dlnaPlayer.setInfoListener(this);
        }
        dlnaPlayer.setPreparedListener(this);
        if (currentItem.startSec > 0) {
			// Resume playback
            currentItem.errorPosSec = -1;
            // The resume target is passed as both the new and the old position.
            dlnaPlayer.seekTo(currentItem.startSec * 1000, currentItem.startSec * 1000, 1);
        }
        // Any exception from setSource or prepare shows the media player message without a link.
        // The state stays PREPARING until errorHandler delivers it.
        try {
            dlnaPlayer.setSource(currentItem.source, currentItem.url);
            dlnaPlayer.prepare();
        } catch (Exception e){
            String reason = app.getResources().getString(R.string.error_message_player_mediaplayer_err);
            showErrorWithInfo(reason, false, 0);
        }
    }

    /**
     * Called when the player is prepared; starts playback once it is rendering.
     */
    @Override
    public void onPrepared(final VideoPlayer dlnaPlayer) {
        Logger.d(TAG, "onPrepared " + playState);
        // The first task starts playback at positionMs. The second checks every 100 ms until the
        // player reports playing. With a surface it also waits for non-zero video width and
        // height. Either check stops early if the state leaves PREPARING or the connection turns
        // stale.
        worker.post(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    if (playState != PLAYER_STATE_PREPARING) {
                        return;
                    }
                    if (isPlayerStale()) {
                        return;
                    }
                    DlnaPlayerController.this.dlnaPlayer.setTimestamp(0L);
                    DlnaPlayerController.this.dlnaPlayer.start(currentItem.positionMs);
                }
                worker.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (LOCK) {
                            if (playState != PLAYER_STATE_PREPARING) {
                                return;
                            }
                            if (isPlayerStale()) {
                                return;
                            }
                            VideoPlayer player = DlnaPlayerController.this.dlnaPlayer;
                            if (player == null){
                                return ;
                            }
                            // poll until playback has started
                            if (surfaceView != null) {
                                if ((!player.isPlaying()) || (player.getVideoWidth() == 0) || (player.getVideoHeight() == 0)) {
                                    worker.postDelayed(this, 100);
                                    return;
                                }
                            } else {
                                if (!player.isPlaying()) {
                                    worker.postDelayed(this, 100);
                                    return;
                                }
                            }

                            // Success is recorded only after rendering is confirmed. Non-ad items
                            // are then marked connected, which enables error retries. Only
                            // connectType 1 makes the item resumable. The connect retry maximum
                            // rises to 3, and the fix result is reported once per item.
                            playState = PLAYER_STATE_PLAYING;
                            app.setUnusedValue("PLAYER_STATE_PLAYING");
                            notifyStart(currentItem);
                            player.onResume(currentItem.positionMs);
                            
                            if (!isAdPlaying()) {
                                currentItem.connected = true;
                                if (DlnaPlayerController.this.connectType == 1) {
                                    currentItem.resumable = true;
                                }
                                currentItem.maxConnectRetries = 3;
                                currentItem.playRetries = 0;
                                errorLog.clear();
                                if (!currentItem.reported) {
                                    int fixedTime = 0;
                                    if (tunerMode) {
                                        fixedTime = initialSeekSec;
                                    }
                                    notifyFixResult(currentItem, skipThresholdSec, fixedTime);
                                    currentItem.reported = true;
                                }
                            }

                            // Items with an unknown duration of 0 never start the tick, so they
                            // get no position updates, periodic reports or end detection.
                            if (currentItem.durationSec != 0) {
                                tickHandler.sendEmptyMessageDelayed(1, 1000);
                            }
                        }
                    }
                }, 100);
            }
        });
    }

    // polls the playback position once a second while playing or paused
    private class PlayerTickHandler extends Handler{

        /**
         * Counts completed ticks for the life of the controller. It is not reset per item, and the
         * report interval is measured on this running count.
         */
        private int tickCount = 0;
        private int lastPosition = 0;
        /**
         * Consecutive ticks with a frozen position inside the end window. Five of them finish
         * playback.
         */
        private int stallCount = 0;
        /**
         * Frozen-position ticks counted while an error point is recorded. It is reset only when it
         * triggers a restart.
         */
        private int stallRetries = 0;

        @Override
        public void handleMessage (Message message){
            worker.post(new PlayerTickTask());
        }

        /**
         * One tick per second. The task re-arms itself only at the very end, so any early return,
         * or a state other than PLAYING or PAUSING, ends the polling until onPrepared starts it
         * again.
         */
        private class PlayerTickTask implements Runnable{

            @Override
            public void run() {
                synchronized (LOCK) {
                    if ((playState != PLAYER_STATE_PLAYING)
                            && (playState != PLAYER_STATE_PAUSING)) {
                        return;
                    }
                    currentItem.positionMs = dlnaPlayer.getPosition();
                    // errorPosSec comes from the player's last position in onBuffer and is
                    // compared with positionMs in the same units. Once playback is within 2000 of
                    // it, playback restarts 2000 past it, or the restart is deferred while paused.
                    // For example, an error at 60000 and a position of 58500 give 60000 < 60500,
                    // so the restart is at 62000.
                    if ((currentItem.errorPosSec > 0)
                            && (currentItem.errorPosSec  < currentItem.positionMs + 2000)){
                        currentItem.positionMs = currentItem.errorPosSec + 2000;
                        if (playState == PLAYER_STATE_PAUSING) {
                            resumeRequested = true;
                        } else {
                            restartMediaPlayer(tunerMode);
                        }
                        return;
                    }
                    notifyItemUpdated(currentItem);
                    if (!isAdPlaying()) {
                        // "temp" mode uses resumeInterval, and 0 or null turns reporting off.
                        // Other modes use 5. With 5, reports go out on ticks 5, 10, 15 and so on,
                        // never on tick 0.
                        int interval;
                        if("temp".equals(currentItem.item.resumeMode)) {
                            interval = (currentItem.item.resumeInterval != null) ? Integer.valueOf(currentItem.item.resumeInterval) : 0;
                        } else {
                            interval = 5;
                        }
                        if ((interval > 0)
                                && (tickCount > 0) && (tickCount % interval == 0)) {
                            reportPosition();
                        }
                    }
                    if (isAdPlaying()) {
                        // position reached in the advertisement
                        skipThresholdSec = currentItem.positionMs / 1000;
                    }
                    // near the end, finish when the position stops moving
                    if ((currentItem.durationSec > endMarginSec)
                            && (currentItem.positionMs / 1000 < currentItem.durationSec - endMarginSec)) {
                        stallCount = 0;
                    } else if (lastPosition == currentItem.positionMs) {
                        if (++stallCount >= 5) {
                            stallCount = 0;
                            finishPlayer();
                            return;
                        }
                    } else {
                        stallCount = 0;
                    }

                    // Counts only while an error point is recorded (errorPosSec >= 0). On the
                    // fourth counted frozen tick, playback restarts 2000 past that point, or the
                    // restart is deferred while paused.
                    if (lastPosition == currentItem.positionMs) {
                        if (currentItem.errorPosSec  >= 0) {
                            stallRetries++;
                        }

                        if (stallRetries > 3) {
                            stallRetries = 0;

                            currentItem.positionMs = currentItem.errorPosSec + 2000;
                            if (playState == PLAYER_STATE_PAUSING) {
                                resumeRequested = true;
                            } else {
                                restartMediaPlayer(tunerMode);
                            }
                            return;
                        }
                    }
                    lastPosition = currentItem.positionMs;
                    tickCount++;
                    // Re-arms only here, so every return above ends the polling.
                    PlayerTickHandler.this.sendEmptyMessageDelayed(1, 1000);
                }
            }
        }
    }

    private PlayerTickHandler tickHandler = new PlayerTickHandler();

    /**
     * Called on a DLNA error of the player.
     */
    @Override
    public void onBuffer(final VideoPlayer dlnaPlayer, final DmpRetryConfig config) {
        // The first two special codes act whichever player sent them. Every other event must come
        // from the current player and is ignored once in ERROR. Each is logged as [C] with both
        // values as 8-digit hex, for example 3 becomes 00000003 and -1 becomes ffffffff.
        Logger.d(TAG, "onDLNAError " + playState);
        worker.post(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    if (playState == PLAYER_STATE_FINISH) {
                        return;
                    }
                    int dmpCode = config.getRetryCount();
                    int mediaCode = config.getTimeoutSeconds();
                    if (config.getTimeoutSeconds() == -2146959341) {
                        handleDebugger();
                    } else if (config.getTimeoutSeconds() == -2146959346) {
                        finalizeNotified = true;
                        finishPlayer();
                    } else if ((DlnaPlayerController.this.dlnaPlayer != null)
                            && (DlnaPlayerController.this.dlnaPlayer.equals(dlnaPlayer)) ){
                        if (playState == PLAYER_STATE_ERROR) {
                            return; // ignore multi dmp error event
                        }
                        // This code does not end playback. Before PLAYING it restarts at the
                        // player's last position plus 2000; while playing or paused it records the
                        // last position once in errorPosSec, and the tick task
                        // acts when playback gets near it.
                        if (config.getTimeoutSeconds() == -2146959349) {
                            // Before PLAYING, playback restarts 2000 past the player's last
                            // position. After that, only the first occurrence is recorded in
                            // errorPosSec, and later ones are ignored until a seek or restart
                            // resets it to -1.
                            if ((playState == PLAYER_STATE_CONNECTING)
                            || (playState == PLAYER_STATE_CONNECTED)
                            || (playState == PLAYER_STATE_PREPARING)) {
                                currentItem.positionMs = DlnaPlayerController.this.dlnaPlayer.getLastPosition() + 2000;
                                restartMediaPlayer(tunerMode);
                            } else if (currentItem.errorPosSec < 0) {
                                currentItem.errorPosSec = DlnaPlayerController.this.dlnaPlayer.getLastPosition();
                            }
                            return;
                        }
                        String scode = "[C]" + "[" + String.format("%1$08x", dmpCode) + "]" + "[" + String.format("%1$08x", mediaCode) + "]";
                        errorLog.add(scode);
                        Logger.e(app.getApplicationContext(), TAG, "DLNA Error " + scode);
                        // Only an item that has played retries. Inside the end window it finishes.
                        // Otherwise playRetries 0 and 1 restart with positionMs advanced by 1000
                        // and then 2000 (3000 in total), deferring while paused. The counter
                        // resets when playback next starts.
                        if (currentItem.connected) {
                            if ((currentItem.durationSec != 0)
                                    && ((currentItem.durationSec  <= endMarginSec)
                                    || ((currentItem.positionMs / 1000) >= (currentItem.durationSec - endMarginSec)))) {
                                finishPlayer();
                                return;
                            }
                            if (currentItem.playRetries < 2) {
                                currentItem.playRetries++;
                                currentItem.positionMs += (currentItem.playRetries) * 1000;
                                if (playState == PLAYER_STATE_PAUSING) {
                                    resumeRequested = true;
                                    return ;
                                }
                                restartMediaPlayer(tunerMode);
                                return;
                            }
                        }
                        // Items that never played, or that used up their retries, get a linked
                        // error delivered 2000 ms later. One code selects the device message and
                        // the rest select the DLNA message.
                        String reason;
                        if (config.getTimeoutSeconds() == -2146959347){
                            reason = app.getResources().getString(R.string.error_message_player_device_err);
                        } else {
                            reason = app.getResources().getString(R.string.error_message_player_dlna_err);
                        }
                        showErrorWithInfo(reason, true, 2000);
                    }
                }
            }
        });
    }

    /**
     * Uses the constructing thread's Looper and only provides the delay; the error is handled back
     * on worker under LOCK like every other state change.
     */
    private Handler errorHandler = new Handler(){
        @Override
        public void handleMessage(Message message) {
            final ErrorMessage error = (ErrorMessage)message.obj;
            worker.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (LOCK) {
                        DlnaPlayerController.this.handleFatalError(error.message, error.choices);
                    }
                }
            });
        }
    };

    /**
     * The stream session is released before listeners hear about the debugger, and queued error
     * messages are dropped. The noisy receiver, detector and service stay registered until
     * finishPlayer releases them. The second release is a no-op because the first cleared
     * dtcpManager.
     */
    private void handleDebugger() {
        releaseStreamSession();
        errorHandler.removeCallbacksAndMessages(null);
        playState = PLAYER_STATE_ERROR;
        notifyDebuggerDetected();
        stopMediaPlayer();
        releaseTsPlayer();
        releaseStreamSession();
    }

    /**
     * Does not check the current state. It releases the stream, cancels other queued errors,
     * enters ERROR, notifies, and stops the player and connection. The receiver, detector and
     * service are left for finishPlayer.
     */
    private void handleFatalError(String message, ArrayList<String> errorLog) {
        releaseStreamSession();
        errorHandler.removeCallbacksAndMessages(null);
        playState = PLAYER_STATE_ERROR;
        notifyError(message, errorLog);
        stopMediaPlayer();
        releaseTsPlayer();
        releaseStreamSession();
    }

    /**
     * Called on a media player error.
     */
    @Override
    public boolean onError(final VideoPlayer dlnaPlayer, final int what, final int extra) {
        Logger.d(TAG, "onError " + playState);
        worker.post(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    if (playState == PLAYER_STATE_FINISH) {
                        return;
                    }
                    if ((DlnaPlayerController.this.dlnaPlayer != null)
                    && (DlnaPlayerController.this.dlnaPlayer.equals(dlnaPlayer))) {
                        if (playState == PLAYER_STATE_ERROR) {
                            return; // ignore multi error event
                        }
                        // what and extra are written as signed decimals, for example 1 and -5 give
                        // "[B][+1][-5]".
                        String value = "[B]"+"["+String.format("%1$+d", what)+"]"+"["+String.format("%1$+d",extra)+"]";
                        errorLog.add(value);
                        Logger.e(app.getApplicationContext(), TAG, "MediaPlayer Error " + value);

                        // A failing ad is skipped to the next playlist entry instead of reporting
                        // an error.
                        if (isAdPlaying()) {
                            startNextPlayer();
                            return;
                        }

                        // Uses the same end-window finish and two-step retry as onBuffer. The
                        // final message has no link and arrives 2000 ms later.
                        if (currentItem.connected) {
                            if ((currentItem.durationSec != 0)
                            && ((currentItem.durationSec  <= endMarginSec) || ((currentItem.positionMs / 1000) >= (currentItem.durationSec - endMarginSec)))) {
                                finishPlayer();
                                return;
                            }
                            if (currentItem.playRetries < 2) {
                                currentItem.playRetries++;
                                currentItem.positionMs += (currentItem.playRetries) * 1000;
                                if (playState == PLAYER_STATE_PAUSING) {
                                    resumeRequested = true;
                                    return ;
                                }
                                restartMediaPlayer(tunerMode);
                                return;
                            }
                        }
                        String reason;
                        reason = app.getResources().getString(R.string.error_message_player_mediaplayer_err);
                        showErrorWithInfo(reason, false, 2000);
                    }
                }
            }
        });
        // Returns at once. The real handling happens later on the worker.
        return false;
    }

    /**
     * Polls every 100 ms on the calling thread, which is the worker holding LOCK, so no other
     * queued task or locked caller proceeds until initialization ends. Interruptions are swallowed
     * and the loop goes on.
     */
    private void waitStreamReady(){
        while (dtcpManager.isInitializing()) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Suspend the player and release its resources.
     */
    public void suspendPlayer() {
        // ERROR and the not yet started CONNECT state finish instead of suspending. When
        // app.getBackgroundPlaySetting() is nonzero, non-ad playback keeps running. Suspending releases
        // everything but keeps the playlist and currentItem, so startPlayer can continue from
        // SUSPENDED.
        Logger.d(TAG, "suspendPlayer " + playState);
        worker.post(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    if (playState == PLAYER_STATE_FINISH) {
                        return;
                    }
                    if ((playState == PLAYER_STATE_ERROR)
                    || (playState == PLAYER_STATE_CONNECT)) {
                        finishPlayer();
                        return;
                    }
                    if (playState == PLAYER_STATE_SUSPENDED){
                        return;
                    }
                    // Background play lets non-ad playback continue, so the request is ignored.
                    // Ads are still suspended.
                    if ((app.getBackgroundPlaySetting() != 0)
                    && (false == isAdPlaying())){
                        return;
                    }
                    playState = PLAYER_STATE_SUSPENDED;
                    // The fix result is reported before onSuspend and at most once per item, the
                    // same as in finishPlayer.
                    if (!currentItem.reported) {
                        int fixedTime = 0;
                        if (tunerMode) {
                            fixedTime = initialSeekSec;
                        }
                        notifyFixResult(currentItem, skipThresholdSec, fixedTime);
                        currentItem.reported = true;
                    }
                    notifySuspend(currentItem);
                    // The playlist and currentItem survive, so startPlayer from SUSPENDED runs the
                    // full start path for the same item.
                    releaseAll();
                }
            }
        });
    }

    /**
     * Each notify method that takes an item clones it on the worker and posts the loop to the main
     * thread. Listeners therefore see a snapshot that later worker changes cannot alter.
     */
    private void notifyConnecting(PlaybackItem item) {
        Logger.d(TAG, "notifyConnecting " + playState);
        final PlaybackItem cloneItem = item.clone();
        postToMain(new Runnable() {
            @Override
            public void run() {
                for (PlayerListener listener : listeners) {
                    listener.onConnecting(cloneItem);
                }
            }
        });
    }

    private void notifyConnected(PlaybackItem item) {
        Logger.d(TAG, "notifyConnected " + playState);
        final PlaybackItem cloneItem = item.clone();
        postToMain(new Runnable() {
            @Override
            public void run() {
                for (PlayerListener listener : DlnaPlayerController.this.listeners) {
                    listener.onConnected(cloneItem);
                }
            }
        });
    }

    private void notifyContentChanging(PlaybackItem item) {
        Logger.d(TAG, "notifyWillContentChange " + playState);
        final PlaybackItem cloneItem = item.clone();
        postToMain(new Runnable() {
            @Override
            public void run() {
                for (PlayerListener listener : listeners) {
                    listener.onContentChanging(cloneItem);
                }
            }
        });
    }

    private void notifyPreparing(PlaybackItem item) {
        Logger.d(TAG, "notifyPreparing " + playState);
        final PlaybackItem cloneItem = item.clone();
        postToMain(new Runnable() {
            @Override
            public void run() {
                for (PlayerListener listener : listeners) {
                    listener.onPreparing(cloneItem);
                }
            }
        });
    }

    private void notifyStart(PlaybackItem item) {
        Logger.d(TAG, "notifyStart " + playState);
        final PlaybackItem cloneItem = item.clone();
        postToMain(new Runnable() {
            @Override
            public void run() {
                for (PlayerListener listener : DlnaPlayerController.this.listeners) {
                    listener.onStart(cloneItem);
                }
            }
        });
    }

    private void notifyDebuggerDetected() {
        Logger.d(TAG, "notifyDebuggerDetect");
        postToMain(new Runnable() {
            @Override
            public void run() {
                for (PlayerListener listener : DlnaPlayerController.this.listeners) {
                    listener.onDebuggerDetected();
                }
            }
        });
    }

    private void notifyDigitalOut(final boolean isDigitalOut) {
        Logger.d(TAG, "notifyDigitalOutDetect " + isDigitalOut );
        postToMain(new Runnable() {
            @Override
            public void run() {
                for (PlayerListener listener : DlnaPlayerController.this.listeners) {
                    listener.onDigitalOutDetected(isDigitalOut);
                }
            }
        });
    }

    private void notifySuspend(PlaybackItem item) {
        Logger.d(TAG, "notifySuspend " + playState);
        final PlaybackItem cloneItem = item.clone();
        postToMain(new Runnable() {
            @Override
            public void run() {
                for (PlayerListener listener : DlnaPlayerController.this.listeners) {
                    listener.onSuspend(cloneItem);
                }
            }
        });
    }

    private void notifyFinish(PlaybackItem item) {
        Logger.d(TAG, "notifyFinish " + playState);
        final PlaybackItem cloneItem = item.clone();
        postToMain(new Runnable() {
            @Override
            public void run() {
                for (PlayerListener listener : DlnaPlayerController.this.listeners) {
                    listener.onFinish(cloneItem);
                }
            }
        });
    }

    /**
     * The error log is passed as is. The listener shares the controller's own list, which later
     * add or clear calls change.
     */
    private void notifyError(final String msg, final ArrayList<String> errorLog) {
        Logger.d(TAG, "notifyError " + playState);
        postToMain(new Runnable() {
            @Override
            public void run() {
                for (PlayerListener listener : DlnaPlayerController.this.listeners) {
                    listener.onError(msg, errorLog);
                }
            }
        });
    }

    /**
     * Called on every tick, so it logs nothing.
     */
    private void notifyItemUpdated(final PlaybackItem item) {
        final PlaybackItem cloneItem = item.clone();
        postToMain(new Runnable() {
            @Override
            public void run() {
                for (PlayerListener listener : DlnaPlayerController.this.listeners) {
                    listener.onItemUpdated(cloneItem);
                }
            }
        });
    }

    private void notifyRendererFirstFrame(){
        Logger.d(TAG, "notifyRendererFirstFrame " + playState);
        postToMain(this::dispatchFirstFrame);
    }

    private void dispatchFirstFrame() {
        for (PlayerListener listener : listeners) {
            listener.onFirstFrame();
        }
    }

    private void notifyPause(PlaybackItem dlnaMediaItem) {
        Logger.d(TAG, "notifyPause " + playState);
        final PlaybackItem cloneItem = dlnaMediaItem.clone();
        postToMain(new Runnable() {
            @Override
            public void run() {
                for (PlayerListener listener : DlnaPlayerController.this.listeners){
                    listener.onPause(cloneItem);
                }
            }
        });
    }

    /**
     * The chapter index slot carries skipThresholdSec, and the seek slot carries initialSeekSec in
     * tuner mode or 0 otherwise.
     */
    private void notifyFixResult(PlaybackItem dlnaMediaItem, int chapterIdx, int fixedTime) {
        Logger.d(TAG, "notifyFixPlayResult " + playState);
        final PlaybackItem cloneItem = dlnaMediaItem.clone();
        final int chapterIndex = chapterIdx;
        final int seekedMillis = fixedTime;
        postToMain(new Runnable() {
            @Override
            public void run() {
                for (PlayerListener listener : listeners) {
                    listener.onFixResult(cloneItem, chapterIndex, seekedMillis);
                }
            }
        });
    }

    private void notifyConnectStateChanged(PlaybackItem item, int status) {
        Logger.d(TAG, "notifyConnectStateChanged " + playState);
        final PlaybackItem cloneItem = item.clone();
        final int connectStatus = status;
        postToMain(new Runnable() {
            @Override
            public void run() {
                for (PlayerListener listener : DlnaPlayerController.this.listeners) {
                    listener.onConnectStateChanged(cloneItem, connectStatus);
                }
            }
        });
    }

    /**
     * Listener calls are posted to the main thread like the other notifications.
     */
    private void notifyVideoSizeChanged(int position, int duration, int screenSize, float ratio) {
        Logger.d(TAG, "notifyVideoSizeChanged " + playState);
        // post to call listeners on main thread
        postToMain(() -> dispatchVideoSize(position, duration, screenSize, ratio));
    }

    private void dispatchVideoSize(int position, int duration, int screenSize, float ratio) {
        for (PlayerListener listener : listeners) {
            listener.onVideoSize(position, duration, screenSize, ratio);
        }
    }

    /**
     * ArrayList.clone copies only the list. The PlaybackItem objects inside are shared with the
     * controller.
     */
    private void notifyCreateContentList(ArrayList<PlaybackItem> contentList, int contentIndex) {
        Logger.d(TAG, "notifyCreateContentList " + playState);
        final ArrayList<PlaybackItem> clonedList = (ArrayList<PlaybackItem>) AppUtils.cast(contentList.clone());
        final int index = contentIndex;
        postToMain(new Runnable() {
            @Override
            public void run() {
                for (PlayerListener listener : DlnaPlayerController.this.listeners) {
                    listener.onContentList(clonedList, index);
                }
            }
        });
    }

    /**
     * A new Handler on the main Looper per call. All posts share the main queue, so listeners get
     * notifications in the order the worker issued them.
     */
    private void postToMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Safe to call repeatedly, because it clears the field and returns when it is already null.
     */
    private void releaseStreamSession(){
        if (dtcpManager != null) {
            dtcpManager.release(app.getApplicationContext());
            dtcpManager = null;
        }
    }

    /**
     * Cancels the pending connect, stops status delivery and detaches, then clears the field.
     * ensureTsPlayer attaches afresh, and isPlayerStale reports stale until it does.
     */
    private void releaseTsPlayer() {
        if (connectionManager != null) {
            connectionManager.cancelConnect();
            connectionManager.removeListener(tsListener);
            connectionManager.detach(app.getApplicationContext());
            connectionManager = null;
        }
    }

    private void releaseConnector() {
        if ((useDlna)
        &&  (connector != null)) {
            connector.removeListener(connectorListener);
            connector.unregister(app.getApplicationContext());
            connector = null;
        }
    }

    /**
     * Detected digital output stops the connection, stream and player and enters ERROR, so a later
     * startPlayer must rebuild them. Losing the output only notifies listeners and does not
     * restart anything.
     */
    private DigitalOutDetector.DigitalOutListener connectorListener = new DigitalOutDetector.DigitalOutListener() {
        @Override
        public void onDigitalOutChanged(final boolean isDigitalOut) {
            worker.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (LOCK) {
                        if (isDigitalOut) {
                            releaseTsPlayer();
                            releaseStreamSession();
                            playState = PLAYER_STATE_ERROR;
                            notifyDigitalOut(isDigitalOut);
                            stopMediaPlayer();
                        } else {
                            notifyDigitalOut(isDigitalOut);
                        }
                    }
                }
            });
        }
    };

    /**
     * Stop media player
     */
    private void stopMediaPlayer() {
        Logger.d(TAG, "stopMediaPlayer " + playState);
        // An item that has played saves its position as the resume point. During finishPlayer a
        // position inside the end window saves "0". For example, with a duration of 600, a
        // position of 597000 gives 597 + 5 >= 600.
        if ((currentItem != null) && (currentItem.connected)) {
            currentItem.item.resumePosition = Integer.toString(currentItem.positionMs / 1000);
            if (playState == PLAYER_STATE_FINISH) {
                if ((currentItem.positionMs / 1000) + endMarginSec >= currentItem.durationSec) {
                    currentItem.item.resumePosition = "0";
                }
            }
            this.reportPosition();
        } else {
            // An item that never connected saves a reset resume point only after the finalize code
            // from onBuffer.
            if((finalizeNotified) && (currentItem != null)) {
                currentItem.item.resumePosition = "0";
                this.reportPosition();
            }
        }
        finalizeNotified = false;
        unregisterPlaybackUrl();

        // Listeners are cleared before stop and release. Stopping reads currentItem.positionMs, so
        // a player never exists without a current item.
        if (dlnaPlayer != null) {
            dlnaPlayer.setVideoSizeListener(null);
            dlnaPlayer.setCompletionListener(null);
            dlnaPlayer.setErrorListener(null);
            dlnaPlayer.setBufferListener(null);
            dlnaPlayer.setInfoListener(null);
            dlnaPlayer.setPreparedListener(null);
            dlnaPlayer.stop(currentItem.positionMs);

            if (!dlnaPlayer.isHardwarePlayer()) {
                dlnaPlayer.setDisplay(null);
            }
            dlnaPlayer.releasePlayer();
            dlnaPlayer.resetPlayer();
            dlnaPlayer = null;
        }
    }

    /**
     * Register player listener
     *
     * @param listener player listener
     */
    public void addListenerSync(PlayerListener listener) {
        if ((listeners == null)
        || (listener == null)) {
            return;
        }
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
        switch(playState) {
            case PLAYER_STATE_FINISH:
                break;
            case PLAYER_STATE_CONNECT:
                listener.onContentList( playlist, playlistIndex);
                break;
            case PLAYER_STATE_CONNECTING:
                listener.onContentList(playlist, playlistIndex);
                listener.onConnecting(currentItem);
                listener.onContentChanging(currentItem);
                break;
            case PLAYER_STATE_CONNECTED:
                listener.onContentList(playlist, playlistIndex);
                listener.onConnecting(currentItem);
                listener.onContentChanging(currentItem);
                listener.onConnected(currentItem);
                break;
            case PLAYER_STATE_PREPARING:
                listener.onContentList(playlist, playlistIndex);
                listener.onConnecting(currentItem);
                listener.onContentChanging(currentItem);
                listener.onConnected(currentItem);
                listener.onPreparing(currentItem);
                break;
            case PLAYER_STATE_PLAYING:
                listener.onContentList(playlist, playlistIndex);
                listener.onConnecting(currentItem);
                listener.onContentChanging(currentItem);
                listener.onConnected(currentItem);
                listener.onPreparing(currentItem);
                listener.onStart(currentItem);
                break;
            case PLAYER_STATE_PAUSING:
                listener.onContentList(playlist, playlistIndex);
                listener.onConnecting(currentItem);
                listener.onContentChanging(currentItem);
                listener.onConnected(currentItem);
                listener.onPreparing(currentItem);
                listener.onStart(currentItem);
                listener.onPause(currentItem);
                break;
            case PLAYER_STATE_ERROR:
                break;
            case PLAYER_STATE_SUSPENDED:
                listener.onSuspend(currentItem);
                break;
        }
    }

    /**
     * Same registration and replay as addListenerSync.
     */
    public void setPlayerListener(PlayerListener listener) {
        if ((listeners == null)
        || (listener == null)) {
            return;
        }
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
        switch(playState) {
            case PLAYER_STATE_FINISH:
                break;
            case PLAYER_STATE_CONNECT:
                listener.onContentList( playlist, playlistIndex);
                break;
            case PLAYER_STATE_CONNECTING:
                listener.onContentList(playlist, playlistIndex);
                listener.onConnecting(currentItem);
                listener.onContentChanging(currentItem);
                break;
            case PLAYER_STATE_CONNECTED:
                listener.onContentList(playlist, playlistIndex);
                listener.onConnecting(currentItem);
                listener.onContentChanging(currentItem);
                listener.onConnected(currentItem);
                break;
            case PLAYER_STATE_PREPARING:
                listener.onContentList(playlist, playlistIndex);
                listener.onConnecting(currentItem);
                listener.onContentChanging(currentItem);
                listener.onConnected(currentItem);
                listener.onPreparing(currentItem);
                break;
            case PLAYER_STATE_PLAYING:
                listener.onContentList(playlist, playlistIndex);
                listener.onConnecting(currentItem);
                listener.onContentChanging(currentItem);
                listener.onConnected(currentItem);
                listener.onPreparing(currentItem);
                listener.onStart(currentItem);
                break;
            case PLAYER_STATE_PAUSING:
                listener.onContentList(playlist, playlistIndex);
                listener.onConnecting(currentItem);
                listener.onContentChanging(currentItem);
                listener.onConnected(currentItem);
                listener.onPreparing(currentItem);
                listener.onStart(currentItem);
                listener.onPause(currentItem);
                break;
            case PLAYER_STATE_ERROR:
                break;
            case PLAYER_STATE_SUSPENDED:
                listener.onSuspend(currentItem);
                break;
        }
    }

    /**
     * @param listener player listener to remove
     */
    public void removeListener(PlayerListener listener) {
        if (listeners.contains(listener) == false) {
            return;
        }
        listeners.remove(listener);
    }

    /**
     * Send playback backward request
     */
    public void skipBack() {
        Logger.d(TAG, "backSkipPlayer " + playState);
        worker.post(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    int oldPosition = currentItem.positionMs;

                    // After PREPARING the tick task stops re-arming, and onPrepared is what starts
                    // it again.
                    playState = PLAYER_STATE_PREPARING;
                    currentItem.positionMs = currentItem.positionMs - backSkipMs;
                    if (currentItem.positionMs < 0 ){
                        currentItem.positionMs = 0;
                    }
                    currentItem.item.resumePosition = Integer.toString(currentItem.positionMs / 1000);
                    currentItem.startSec = currentItem.positionMs / 1000;
                    playState = PLAYER_STATE_PREPARING;
                    notifyPreparing(currentItem);

                    reportPosition();
                    
                    currentItem.playRetries = 0;
                    currentItem.errorPosSec = -1;
                    dlnaPlayer.seekTo(currentItem.positionMs, oldPosition, 5);
                }
            }
        });
    }

    /**
     * Send playback backward chapter request
     */
    public void chapterBack() {
        Logger.d(TAG, "chapterBackPlayer " + playState);
        worker.post(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    int oldPosition = currentItem.positionMs;

                    if (currentItem.chapterTimes != null) {
                        int backwardTo = app.getDlnaManager().findChapter(1, (currentItem.positionMs / 1000), currentItem.chapterTimes);
                        if (backwardTo == -1) {
                            return;
                        }
                        currentItem.positionMs = backwardTo * 1000;
                        currentItem.startSec = currentItem.positionMs / 1000;
                        playState = PLAYER_STATE_PREPARING;

                        notifyPreparing(currentItem);
                        
                        reportPosition();
                        
                        currentItem.playRetries = 0;
                        currentItem.errorPosSec = -1;
                        dlnaPlayer.seekTo(currentItem.positionMs, oldPosition, 3);
                    } else {
                        return;
                    }
                }
            }
        });
    }

    /**
     * Send playback chapter forward request
     */
    public void chapterForward() {
        Logger.d(TAG, "chapterSkipPlayer " + playState);
        worker.post(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    int oldPosition = currentItem.positionMs;

                    if (currentItem.chapterTimes != null) {
                        int forwardTo = app.getDlnaManager().findChapter(0, (currentItem.positionMs / 1000), currentItem.chapterTimes);
                        if (forwardTo == chapterIndex) {
                            return;
                        }
                        if (forwardTo == -1) {
                            return;
                        }
                        currentItem.positionMs = forwardTo * 1000;
                        currentItem.startSec = currentItem.positionMs / 1000;
                        playState = PLAYER_STATE_PREPARING;
                        
                        notifyPreparing(currentItem);
                        
                        reportPosition();
                        
                        currentItem.playRetries = 0;
                        currentItem.errorPosSec = -1;
                        dlnaPlayer.seekTo(currentItem.positionMs, oldPosition, 2);
                    } else {
                        return;
                    }
                }
            }
        });
    }

    /**
     * Send playback chapter back request (same as chapterBack)
     */
    public void prevChapter() {
        chapterBack();
    }

    /**
     * Send playback chapter forward request (same as chapterForward)
     */
    public void nextChapter() {
        chapterForward();
    }

    /**
     * Start the channel at index of the tuner list (same as startPlayerAt)
     *
     * @param index playlist index to play
     */
    public void playTunerChannel(int index) {
        startPlayerAt(index);
    }

    /**
     * Whether the player has started (same as isActive)
     */
    public boolean isOnline() {
        return isActive();
    }

    /**
     * Playback item
     *
     * @param item Media item to play
     * @param connectState ConnectState of media item to play
     * @param position start seek position; non-zero selects the tuner mode
     */
    public void playItem(final MediaItem item, final ConnectionState connectState, int position) {
        worker.post(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    DlnaPlayerController.this.playState = PLAYER_STATE_CONNECT;
                    DlnaPlayerController.this.playerMode = PlayerMode.MODE_NORMAL_PLAYER;
                    DlnaPlayerController.this.skipThresholdSec = -1;
                    clearPlaylist();

                    if (position != 0) {
                        tunerMode = true;
                        initialSeekSec = position;
                    } else {
                        tunerMode = false;
                        initialSeekSec = 0;
                    }
                    playlistIndex = 0;
                    if (item.ad != null) {
                        PlaybackItem adItem = buildAdItem(item, connectState);
                        playlist.add(adItem);
                    }
                    PlaybackItem normalItem = buildItem(item, connectState);
                    playlist.add(normalItem);
                    notifyCreateContentList(playlist, playlistIndex);
                }
            }
        });
    }

    /**
     * Set the surface to render on
     *
     * @param surfaceView surface view, or null
     */
    public void setSurfaceView(SurfaceView surfaceView){
        this.surfaceView = surfaceView;
        if (this.dlnaPlayer != null){
            this.dlnaPlayer.setDisplay((surfaceView != null) ? surfaceView.getHolder() : null);
        }
    }

    /**
     * Playback items
     *
     * @param connectStates connect states of the media items
     * @param items media items to play
     * @param index index of the media item to play
     */
    public void playTunerList(final ArrayList<ConnectionState> connectStates, final ArrayList<MediaItem> items, final int index) {
        worker.post(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    DlnaPlayerController.this.playState = PLAYER_STATE_CONNECT;
                    DlnaPlayerController.this.playerMode = PlayerMode.MODE_TUNER_PLAYER;
                    DlnaPlayerController.this.skipThresholdSec = -1;
                    clearPlaylist();

                    DlnaPlayerController.this.tunerMode = false;
                    DlnaPlayerController.this.initialSeekSec = 0;
                    playlistIndex = index;
                    for (int i=0; i < connectStates.size(); i++) {
                        MediaItem itemTemp = items.get(i);
                        ConnectionState stateTemp = connectStates.get(i);
                        PlaybackItem normalItem = buildItem(itemTemp, stateTemp);
                        playlist.add(normalItem);
                    }
                    notifyCreateContentList(playlist, playlistIndex);
                }
            }
        });
    }

    /**
     * Send playback forward request
     */
    public void skipForward() {
        Logger.d(TAG, "skipPlayer " + playState);
        worker.post(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    int oldPosition = currentItem.positionMs;
                    int newPosition = currentItem.positionMs + skipForwardMs;

                    if (newPosition > (currentItem.durationSec * 1000)){
                        return;
                    }

                    currentItem.positionMs = newPosition;
                    currentItem.startSec = currentItem.positionMs / 1000;
                    playState = PLAYER_STATE_PREPARING;
                    notifyPreparing(currentItem);
                    reportPosition();
                    currentItem.playRetries = 0;
                    currentItem.errorPosSec = -1;
                    dlnaPlayer.seekTo(currentItem.positionMs, oldPosition, 4);
                }
            }
        });
    }

    /**
     * Stop current play item
     */
    public void finishPlayer() {
        // Cancels pending work on worker both before posting and inside the task. onFixResult
        // is sent at most once per item, resources are released before onFinish, and the playlist
        // and currentItem are cleared, so playItem must run again before playing.
        Logger.d(TAG, "finishPlayer " + playState);
        // Cancels queued work before posting and again inside the task.
        worker.cancelPending();
        worker.post(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    worker.cancelMessages();
                    if (playState == PLAYER_STATE_FINISH) {
                        return;
                    }
                    playState = PLAYER_STATE_FINISH;
                    // The fix result goes out before release, and onFinish after it, so listeners
                    // see the finish once resources are gone.
                    if ((currentItem != null) && !currentItem.reported) {
                        int fixedTime = 0;
                        if (tunerMode) {
                            fixedTime = initialSeekSec;
                        }
                        notifyFixResult(currentItem, skipThresholdSec, fixedTime);
                        currentItem.reported = true;
                    }
                    releaseAll();
                    if (currentItem != null) {
                        notifyFinish(currentItem);
                    }
                    clearPlaylist();
                    currentItem = null;
                }
            }
        });
    }

    /**
     * Get connection state
     *
     * @return Connection state
     */
    public int getConnectState() {
        return connectType;
    }

    /**
     * Get current data item
     *
     * @return Current play item
     */
    public PlaybackItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Get current play position
     *
     * @return Current play position
     */
    public int getPositionMs() {
        // Requires a current item, which is null after finishPlayer.
        return currentItem.positionMs;
    }

    /**
     *
     * @return start seek position
     */
    public int getStartSeekSec() {
        return initialSeekSec;
    }

    /**
     * Get current player state
     *
     * @return Current play state
     */
    public int getPlayStateValue() {
        return playState;
    }

    public SurfaceView getSurface(){
        return surfaceView;
    }

    /**
     * Start player for next item
     */
    public void startNextPlayer() {
        Logger.d(TAG, "startNextPlayer " + playState);
        // Wraps to the first entry: with 3 entries, index 2 moves to 0. An empty playlist throws
        // ArithmeticException from % 0.
        startPlayerAt((playlistIndex + 1) % playlist.size());
    }

    /**
     * Start media player
     */
    public void startPlayer() {
        Logger.d(TAG, "startPlayer " + playState);
        app.setUnusedValue("startPlayer");
        worker.post(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    if ((playState == PLAYER_STATE_FINISH)
                            || ((playState != PLAYER_STATE_CONNECT) && (playState != PLAYER_STATE_SUSPENDED))) {
                        if (playState == PLAYER_STATE_ERROR) {
                            playState = PLAYER_STATE_CONNECT;
                            initStreamSession();
                            ensureTsPlayer();
                        }
                        restartMediaPlayer(tunerMode);
                        return;
                    }
                    // The full start registers the noisy receiver, the detector, the session and
                    // connection (both asynchronous) and the service, and then announces and
                    // starts the current item.
                    dlnaPlayer = null;
                    errorLog.clear();
                    playState = PLAYER_STATE_CONNECT;
                    registerNoisyReceiver();
                    initConnector();
                    initStreamSession();
                    ensureTsPlayer();
                    startMediaService();
                    startMediaPlayer();
                }
            }
        });
    }

    /**
     * Ads are never reported. A position within endMarginSec of the end saves 0, for example
     * 596000 with a duration of 600 gives 596 >= 595. Nothing is saved when no player exists.
     */
    private void reportPosition() {
        if (isAdPlaying()){
            return;
        }

        int position = currentItem.positionMs;
        int duration = currentItem.durationSec;
        // near the end the resume point restarts from the beginning
        if ((duration <= this.endMarginSec)
            || ((position / 1000) >= (duration - this.endMarginSec))) {
            position = 0;
        }

        if (dlnaPlayer != null){
            dlnaPlayer.saveResumePoint(currentItem.url, AppUtils.formatDurationMillis(position), currentItem.source, currentItem.item);
        }
    }

    /**
     * Restart player at the current position
     */
    public void restartPlayer(final boolean auto) {
        Logger.d(TAG, "restartPlayer " + playState);
        // Cancels queued work before and inside the task, like finishPlayer, so the restart is not
        // followed by stale queued events.
        worker.cancelPending();
        worker.post(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    worker.cancelMessages();
                    restartMediaPlayer(auto);
                }
            }
        });
    }

    /**
     *
     * @param auto tuner mode to restart with
     */
    private void restartMediaPlayer(boolean auto) {
        // Only active states restart; FINISH, ERROR and SUSPENDED go through startPlayer. A tuner
        // flag different from the current mode tears down and rebuilds the connection and stream
        // session. When worker.hasPending() is true the start is left out and the state stays
        // CONNECTING, so the next accepted status starts the stream.
        Logger.d(TAG, "restartMediaPlayer " + playState);
        if ((playState != PLAYER_STATE_FINISH) && (playState != PLAYER_STATE_ERROR) && (playState != PLAYER_STATE_SUSPENDED)) {
            playState = PLAYER_STATE_CONNECTING;
            notifyConnecting(currentItem);
            stopMediaPlayer();
            // A tuner flag different from the current mode releases the connection and session,
            // switches tunerMode, and rebuilds both for the new mode.
            if(auto != tunerMode){
				// change connection
                releaseTsPlayer();
                releaseStreamSession();
                tunerMode = auto;
                initStreamSession();
                ensureTsPlayer();
            }
            if (worker.hasPending()) {
                return;
            }
            startMediaPlayer();
        }
    }

    /**
     *
     * Start player at index
     *
     * @param index playlist index to play
     */
    public void startPlayerAt(final int index) {
        Logger.d(TAG, "startPlayerWithContentIdx" + playState);
        // The index and the content-changing notice are applied on the caller's thread before
        // queuing. An index at or past the end gives a null item, and notifyContentChanging then
        // throws NullPointerException on that thread.
        playlistIndex = index;
        PlaybackItem nextItem = getPlaylistItem(index);
        notifyContentChanging(nextItem);
        worker.cancelPending();
        worker.post(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    worker.cancelMessages();
                    startMediaPlayerAt(index);
                }
            }
        });
    }

    public boolean isTunerMode(){
        return tunerMode;
    }

    /**
     * Start player for previous item
     */
    public void startPrevPlayer() {
        Logger.d(TAG, "startPrevPlayer " + playState);
        // decrement play content id
        int newPosition = playlistIndex;
        // Wraps to the last entry: index 0 with 3 entries moves to 2.
        if (newPosition <= 0){
            newPosition = playlist.size();
        }
        --newPosition;
        this.startPlayerAt(newPosition);
    }

    /**
     * Whether the player has started
     */
    public boolean isActive() {
        switch (playState) {
            case PLAYER_STATE_FINISH:
            case PLAYER_STATE_CONNECT:
                return false;
        }
        return true;
    }

    /**
     * Whether the player plays a tuner list
     */
    public boolean isTunerPlayer() {
        return (playerMode == PlayerMode.MODE_TUNER_PLAYER);
    }

    /**
     * The four values are passed on by position into the listener's position, duration, screenSize
     * and ratio parameters.
     */
    @Override
    public void onVideoSizeChanged(int screenSize, int inH, int inW, float inR) {
        notifyVideoSizeChanged(screenSize, inH, inW, inR);
    }

    @Override
    public void onVideoReady() {
        notifyRendererFirstFrame();
    }

    /**
     * Without force, "tuner" items are ignored. A deferred restart takes priority over resuming.
     * Other non-tuner items resume the same player at positionMs. A forced tuner item restarts
     * with tuner mode off.
     */
    public void unpausePlayer(final boolean force) {
        Logger.d(TAG, "unpausePlayer " + playState);
        worker.post(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    if (force == false) {
                        if (currentItem.item.type.equals("tuner")) {
                            return; // for live playback
                        }
                    }
                    if (playState == PLAYER_STATE_PAUSING) {
                        if(resumeRequested == true){
                            resumeRequested = false;
                            restartMediaPlayer(tunerMode);
                        } else {
                            if (!currentItem.item.type.equals("tuner")){
                                dlnaPlayer.start(currentItem.positionMs);
                                playState = PLAYER_STATE_PLAYING;
                                notifyStart(currentItem);
                            } else {
                                restartMediaPlayer(false);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * A target before the end window seeks and saves it as the resume point. For example, with a
     * duration of 600, 300000 seeks, while 596000 (or any target when duration <= 5) finishes
     * playback.
     */
    public void seekPlayer(final int seekToMs) {
        Logger.d(TAG, "seekPlayer " + playState);
        worker.post(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    int oldTime = currentItem.positionMs;

                    currentItem.positionMs = seekToMs;
                    if ((currentItem.durationSec > endMarginSec)
                    && ((currentItem.positionMs / 1000) < (currentItem.durationSec - endMarginSec))) {
                        currentItem.item.resumePosition = Integer.toString(currentItem.positionMs / 1000);
                        currentItem.startSec = currentItem.positionMs / 1000;
                        playState = PLAYER_STATE_PREPARING;
                        notifyPreparing(currentItem);
                        reportPosition();
                        currentItem.playRetries = 0;
                        currentItem.errorPosSec = -1;
                        dlnaPlayer.seekTo(currentItem.positionMs, oldTime, 0);
                    } else {
                        finishPlayer();
                    }
                }
            }
        });
    }

    /**
     * Player onCompleted event
     *
     * @param dlnaPlayer player that completed
     */
    @Override
    public void onCompletion(final VideoPlayer dlnaPlayer) {
        // Only the current player counts. A finished ad moves to the next entry, and other items
        // finish unless an error is already being shown.
        Logger.d(TAG, "onCompletion " + playState);
        worker.post(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                if ((DlnaPlayerController.this.dlnaPlayer != null)
                && (DlnaPlayerController.this.dlnaPlayer.equals(dlnaPlayer))) {
                    if (isAdPlaying()) {
                        startNextPlayer();
                        return;
                    }
                    if (playState != PLAYER_STATE_ERROR) {
                        finishPlayer();
                    }
                 }
                }
            }
        });
    }

    @Override
    public void onInfo(VideoPlayer dlnaPlayer, final StreamParams streamParams) {
        worker.post(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    if (playState == PLAYER_STATE_FINISH) {
                        return;
                    }
                    if (streamParams.getSession() != null) {
                        handleFatalError(streamParams.getSession(), errorLog);
                    }
                }
            }
        });
    }

    /**
     * Pause playback
     */
    public void pausePlayer(final boolean force) {
        // Without force, "tuner" items are ignored. Only PLAYING pauses, and clearing
        // resumeRequested means only events after the pause defer a restart.
        Logger.d(TAG, "pausePlayer " + playState);
        worker.post(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    if (force == false) {
                        if (currentItem.item.type.equals("tuner")) {
                            return; // for live playback
                        }
                    }
                    if (playState != PLAYER_STATE_PLAYING) {
                        return;
                    }
                    dlnaPlayer.onPause(currentItem.positionMs);

                    playState = PLAYER_STATE_PAUSING;
                    notifyPause(currentItem);
                    resumeRequested = false;
                }
            }
        });
    }

    /**
     * A running or paused player only gets the surface back. Any other state queues startPlayer as
     * a new task after this one.
     */
    public void resumePlayer() {
        Logger.d(TAG, "resumePlayer " + playState);
        worker.post(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    if ((playState == PLAYER_STATE_PLAYING)
                            || (playState == PLAYER_STATE_PAUSING)) {
                        if (surfaceView != null) {
                            dlnaPlayer.setDisplay(surfaceView.getHolder());
                        }
                    } else {
                        startPlayer();
                    }
                }
            }
        });
    }

    /**
     * Holds the playback state of one playlist entry. Notifications get clones of it, while the
     * controller keeps changing the original.
     */
    public class PlaybackItem implements Cloneable {
        public int adTimeSec;
        public ContentType contentType;
        public boolean isLive;
        public ConnectionState source;
        public MediaItem item;
        /**
         * Start position in seconds. It is -1 when unknown until startTsPlayer sets it, and the
         * seek methods update it.
         */
        public int startSec;
        public int durationSec;
        public String displayName;
        public String subtitle;
        public String url;
        public String detailA;
        public String detailB;
        public ArrayList<Integer> chapterTimes;
        public int positionMs;
        /**
         * Disconnect statuses counted against maxConnectRetries. It resets on a new session and on
         * each successful connect.
         */
        public int connectRetries;
        public int maxConnectRetries;
        /**
         * Error restarts used, up to 2. It resets when playback starts and on every seek.
         */
        public int playRetries;
        /**
         * Player position recorded at a deferred DLNA error, or -1 for none. The tick task
         * restarts 2000 past it.
         */
        public int errorPosSec;
        /**
         * Set once playback of a non-ad item is confirmed. Only connected items retry errors or
         * save positions in stopMediaPlayer.
         */
        public boolean connected;
        public boolean resumable;
        /**
         * Ensures onFixResult is sent at most once per item, across onPrepared, suspendPlayer and
         * finishPlayer.
         */
        public boolean reported;
        public boolean recordable;

        @Override
        public PlaybackItem clone() {
            try {
                PlaybackItem copy = (PlaybackItem) super.clone();
                ConnectionState state = source;
                if (state != null) {
                    copy.source = state.clone();
                }
                copy.item = item.clone();
                if (chapterTimes != null) {
                    (copy.chapterTimes = new ArrayList<>()).addAll(chapterTimes);
                }
                return copy;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof PlaybackItem)) {
                return false;
            }
            PlaybackItem other = (PlaybackItem) o;
            ContentType type = contentType;
            if (type != other.contentType) {
                return false;
            }
            MediaItem otherItem = other.item;
            if (type == ContentType.REC) {
                return item.recordId.equals(otherItem.recordId)
                        && item.recordSubId.equals(otherItem.recordSubId)
                        && item.duration.equals(otherItem.duration)
                        && item.date.equals(otherItem.date)
                        && item.networkId.equals(otherItem.networkId)
                        && item.tsId.equals(otherItem.tsId)
                        && item.serviceId.equals(otherItem.serviceId);
            }
            if (type == ContentType.CHANNEL) {
                return item.channelId.equals(otherItem.channelId)
                        && item.networkId.equals(otherItem.networkId)
                        && item.tsId.equals(otherItem.tsId)
                        && item.serviceId.equals(otherItem.serviceId)
                        && item.branchId.equals(otherItem.branchId)
                        && item.date.equals(otherItem.date)
                        && item.duration.equals(otherItem.duration);
            }
            if (type == ContentType.TUNER) {
                return item.channelId.equals(otherItem.channelId)
                        && item.networkId.equals(otherItem.networkId)
                        && item.tsId.equals(otherItem.tsId)
                        && item.serviceId.equals(otherItem.serviceId)
                        && item.branchId.equals(otherItem.branchId)
                        && item.date.equals(otherItem.date);
            }
            return false;
        }
    }

}
