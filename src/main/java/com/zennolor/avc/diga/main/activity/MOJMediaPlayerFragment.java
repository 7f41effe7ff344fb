/*
 * Runs the full-screen video player screen: it hands a SurfaceView to the shared
 * DlnaPlayerController, turns the controller's PlayerListener callbacks into control-bar state,
 * and reports finished playback to a PlaybackListener. A start method first queues the item on the
 * controller, then adds a new SurfaceView whose holder callback attaches the surface, registers
 * the listener, starts or resumes the player and begins a 100 ms refresh loop. onConnecting builds
 * either the ad layout or the standard layout and sets controlsReady; the other update callbacks
 * do nothing until that flag is set. In landscape the bars hide themselves 5 seconds after
 * playback starts or resumes through a TimerTask that hands off to a main-thread Handler.
 * stopPlayback and onFinish take the surface and listener down again, and closePlayer resets the
 * controls and asks the controller to finish. onAttach must run before bindViews, and bindViews
 * must run before any other method because every view field is filled there.
 */
package com.zennolor.avc.diga.main.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.media3.ui.AspectRatioFrameLayout;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.ScrubSeekBar;
import com.zennolor.avc.diga.main.player.PerformanceMonitorView;
import com.zennolor.avc.diga.main.utility.SwipeAndShareView;
import com.zennolor.avc.diga.main.utility.WebImageView;
import com.zennolor.avc.diga.moj.R;

import app.device2.DeviceRecord;
import app.parse.ConnectionState;
import app.parse.MediaItem;
import player.DlnaPlayerController;
import player.DlnaPlayerController.PlaybackItem;
import app.ui.AppUtils;
import app.ui.ContentWebViewClient;
import app.ui.DigitalOutDialog;
import app.ui.OverflowDialogFragment;
import app.ui.SettingsDialogFragment;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * メディアプレイヤーフラグメント
 */
public class MOJMediaPlayerFragment extends Fragment implements View.OnClickListener, View.OnTouchListener, OverflowDialogFragment.OverflowListener, SettingsDialogFragment.SettingsListener {
    private static final String TAG = MOJMediaPlayerFragment.class.getSimpleName();

    /* 再生状態を呼び出し元へ通知するリスナ */
    public interface PlaybackListener {
        /**
         * Called from onFinish with the position converted from milliseconds to whole seconds.
         */
        public void onPlayStateChanged(boolean isPlaying, int position, MediaItem currentItem, ConnectionState renderer);
        /**
         * Called from onFixResult, which passes its session id in the position slot and the fix
         * result in the direction slot.
         */
        public void onProgressUpdated(boolean isPlaying, int position, MediaItem currentItem, ConnectionState renderer, int direction);
        /**
         * Called from onFinish only when the share view reports a non-zero control type; position
         * is -1 when the item was not connected.
         */
        public void onDetailsUpdated(int mode, int position, int ctrlType, ConnectionState renderer, MediaItem currentItem);
        /**
         * Called first in onFinish, before any other callback for the same item.
         */
        public void onTrackChanged(int ctrlType, MediaItem currentItem, boolean isPlaying);
    }

    /* 呼び出し元のアクティビティ */
    private Activity activity = null;
    /**
     * Supplies the player controller, the portrait check, renderer lookup and the resources whose
     * configuration decides landscape-only behaviour.
     */
    private MOJApplication application = null;
    /**
     * The controller is owned by the application; this fragment only attaches its surface and
     * listener to it and detaches them again.
     */
    private DlnaPlayerController player = null;

    /* SurfaceViewレイアウト */
    private RelativeLayout rootLayout = null;
    /**
     * A new instance is created for each start and set back to null after stopPlayback or onFinish
     * removes it from the layout.
     */
    private SurfaceView surfaceView = null;
    /**
     * Starts at 16:9 and takes the video ratio in onVideoSize; it is kept INVISIBLE from
     * connection until the first frame arrives.
     */
    private AspectRatioFrameLayout surfaceAreaLayout = null;

    /* Control Bar */
    private FrameLayout upperControlBar = null;
    private LinearLayout lowerControlBar = null;
    private ImageView doneButton = null;
    /**
     * Its max and progress are in milliseconds: max is durationSec * 1000 and progress is
     * positionMs.
     */
    private ScrubSeekBar scrubSeekBar = null;
    /**
     * While the user drags, it keeps the position from when the drag began, so the scrub label can
     * show an offset such as "+" or "-" from that point.
     */
    private SeekBar secondarySeekBar = null;
    /**
     * The play and pause buttons share one slot; onStart shows pause and hides play, and onPause
     * does the reverse.
     */
    private ImageView playButton = null;
    private ImageView pauseButton = null;
    private ImageView chapterBackButton = null;
    private ImageView chapterSkipButton = null;
    /**
     * Floats over the seek bar during a drag and hides again when the drag ends.
     */
    private TextView scrubTimeView = null;
    private ImageView settingButton = null;
    private TextView titleUpperView = null;
    private TextView titleLowerView = null;
    /**
     * Its range is the music stream's maximum volume, so the progress value is the stream volume
     * step.
     */
    private SeekBar volumeBar = null;
    private TextView playTimeView = null;
    private ImageView playBackButton = null;
    private ImageView playSkipButton = null;
    /**
     * Shown only for items with a non-zero duration; items without one hide it.
     */
    private LinearLayout playControlArea = null;
    /**
     * Visible only while the controller plays a tuner list; buildChannelList shows it and
     * hideChannelList hides it.
     */
    private HorizontalScrollView channelScrollView = null;

    /**
     * The ad countdown text, shown while the ad is still shorter than its skip time.
     */
    private TextView skipAdCountView = null;
    /**
     * The skip-ad button, shown once the ad position reaches the skip time.
     */
    private LinearLayout skipAdButton = null;
    private TextView progressMessageView = null;
    private ProgressBar loadingProgress = null;

    /**
     * The dialog instances are created once per bindViews call and reused; each click handler
     * shows a dialog only when it is not already showing.
     */
    private SettingsDialogFragment settingsDialog = null;
    private DigitalOutDialog rendererDialog = null;
    private OverflowDialogFragment overflowDialog = null;
    /**
     * Not null only while the error dialog is up, which is what stops onError from stacking a
     * second dialog.
     */
    private AlertDialog alertDialog = null;

    /**
     * One Timer serves every auto-hide task; bindViews cancels any earlier Timer before it makes a
     * new one.
     */
    private Timer uiTimer = null;
    /**
     * At most one hide task is pending: scheduling cancels the old one first, and cancelHideTimer
     * clears the field.
     */
    private HideControlsTask hideControlsTask;

    private ImageView overflowButton = null;
    private ImageView contentSourceView = null;

    /**
     * True from the start of a seek drag until its release; it stops onItemUpdated from moving the
     * thumb and stops the auto-hide from closing the bars.
     */
    private boolean seekDragging = false;

    /* 保留値 */
    private String disabledValue = "DISABLE";
    private String enabledValue = "ENABLE";

    // コールバック
    private PlaybackListener playbackListener = null;

    /** スワイプ&シェア画面 */
    public SwipeAndShareView shareView;
    /**
     * The touch target that toggles the bars, detects flings and forwards events to the share
     * view.
     */
    private FrameLayout swipeArea;

    /**
     * Reset to 1 in onConnecting and set to 0 by the share-view and overflow actions just before
     * closePlayer, so onFinish reports the choice made for the item that is ending.
     */
    private int playbackMode = 1;
    // コントロールタイプ
    private int ctrlType = 0;

    /**
     * Tracks whether the bars are showing; it picks the branch in refreshPlaybackUi and decides
     * whether a landscape tap hides or shows them.
     */
    private boolean controlsVisible = true;

    // オーディオ
    private AudioManager audioManager = null;

    // サーフェイスコールバック
    private SurfaceHolder.Callback surfaceCallback = null;

    private PerformanceMonitorView performanceMonitorView = null;
    private int sessionId = 0;

    /**
     * Set true at the end of showDurationControls and showStandardControls and false in
     * resetControls; onPreparing, onStart, onItemUpdated and onPause return early while it is
     * false, so they never touch views that were not set up for the current item.
     */
    private boolean controlsReady = false;

    /**
     * Holds the start action until the surface exists, because the controller can only render into
     * a surface after its holder reports creation.
     */
    private class PlayerSurfaceCallback implements SurfaceHolder.Callback {
        /**
         * 0 makes surfaceCreated call startPlayer for a newly queued item; any other value calls
         * resumePlayer.
         */
        int mode;

        public PlayerSurfaceCallback(int mode) {
            this.mode = mode;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Hardware volume keys then adjust the music stream, which is the same stream the
            // volume bar and the volume methods use.
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

            // 画面ビューをプレイヤーへ知らせる
            player.setSurfaceView(surfaceView);
            // The listener is registered before the player is started or resumed, so the earliest
            // callbacks such as onConnecting are not missed.
            player.setPlayerListener(playerListener);
            if (mode == 0) {
                player.startPlayer();
            } else {
                player.resumePlayer();
            }
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            updateFullscreen();
            // Starts the refresh loop; handleMessage re-posts message 1 every 100 ms until
            // stopPlayback or closePlayer removes it.
            updateHandler.sendEmptyMessageDelayed(1, 100);
        }

        /**
         * Nothing happens here; the surface and listener are taken down in stopPlayback and
         * onFinish.
         */
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    }

    /** サーフェイスを作成 */
    public void showLocalSurface() {
        // Does nothing while the renderer dialog is up. It uses mode 1 and calls no play method,
        // so on surface creation the controller resumes whatever item it already holds.
        if (rendererDialog.isShowing()) return;
        this.controlsVisible = true;

        this.surfaceView = new SurfaceView(this.activity);
        this.surfaceCallback = new PlayerSurfaceCallback(1);
        this.surfaceView.getHolder().addCallback(this.surfaceCallback);

        // Adding the view to the layout creates its surface, and that creation fires the callback
        // registered just above.
        this.surfaceAreaLayout.addView(this.surfaceView);
    }

    /** リスナを登録 */
    public void setPlaybackListener(PlaybackListener callback) {
        // onFinish and onFixResult call this listener directly, so it has to be set before any
        // playback reaches those callbacks.
        this.playbackListener = callback;
    }

    /** コントロールバーを表示 */
    public void showControls() {
        this.controlsVisible = true;
        this.upperControlBar.setVisibility(View.VISIBLE);
        this.lowerControlBar.setVisibility(View.VISIBLE);
        this.contentSourceView.setVisibility(View.VISIBLE);
        cancelHideTimer();

        // The bars are re-armed to hide only in landscape and only when the controller state is 6
        // or 7; any other state keeps them on screen until something else hides them.
        int currentState = player.getPlayStateValue();
        if (!this.application.isPortrait()) {
            if (currentState == 6 || currentState == 7) {
                scheduleControlsHide();
            }
        }
    }

    /**
     * Queues the item on the controller first; the actual start waits for the new surface, which
     * uses mode 0 and so calls startPlayer.
     */
    public void startRemotePlayback(MediaItem item, ConnectionState renderer, int position) {
        if (rendererDialog.isShowing()) return;
        this.controlsVisible = true;

        player.playItem(item, renderer, position);

        this.surfaceView = new SurfaceView(this.activity);
        this.surfaceCallback = new PlayerSurfaceCallback(0);
        this.surfaceView.getHolder().addCallback(this.surfaceCallback);

        this.surfaceAreaLayout.addView(this.surfaceView);
    }

    /**
     * Same sequence as startRemotePlayback, but it queues a tuner list with the selected index, so
     * onContentList will later build the channel strip.
     */
    public void startPlaybackList(ArrayList<ConnectionState> digaIds, ArrayList<MediaItem> channelList, int selectedChannel) {
        if (rendererDialog.isShowing()) return;
        this.controlsVisible = true;

        player.playTunerList(digaIds, channelList, selectedChannel);

        this.surfaceView = new SurfaceView(this.activity);
        this.surfaceCallback = new PlayerSurfaceCallback(0);
        this.surfaceView.getHolder().addCallback(this.surfaceCallback);

        this.surfaceAreaLayout.addView(this.surfaceView);
    }

    /**
     * Delegates to the controller's isActive; the two methods below give the same answer.
     */
    public boolean isPlaybackReady() {
        return player.isActive();
    }

    /**
     * Returns true only while the controller is playing a tuner list.
     */
    public boolean isPlayerBusy() {
        return player.isTunerPlayer();
    }

    /**
     * Whether the player is shown, that is, a playback has started (same as isPlaybackReady).
     */
    public boolean isPlayerShown() {
        return isPlaybackReady();
    }

    /**
     * Whether the player holds the connection, so connection updates are not passed to the page
     * (same as isPlaybackReady).
     */
    public boolean isLocked() {
        return isPlaybackReady();
    }

    /**
     * Called by onDigitalOutDetected with the detection flag, so detection shows a blocking dialog
     * and clearing the detection lets the user continue.
     */
    public void toggleRendererDialog(boolean show) {
        if (show) {
            // The OK button is hidden first, so the dialog blocks the player, and it is shown only
            // once.
            rendererDialog.hideControls();
            if (!rendererDialog.isShowing()) {
                rendererDialog.show();
            }
        } else {
            if (rendererDialog.isShowing()) {
                // The dialog is not closed here. Its OK button is shown, and now closes it and
                // starts the player again.
                rendererDialog.showControls();
                // Each call replaces the earlier listener, so repeated clear events do not stack
                // more than one restart.
                rendererDialog.setOkClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rendererDialog.dismiss();
                        player.startPlayer();
                    }
                });
            }
        }
    }

    public void stopPlayback() {
        // Stops the 100 ms refresh loop first, so refreshPlaybackUi does not keep running after
        // the surface is gone.
        updateHandler.removeMessages(1);

        // The field is cleared along with the dialog, so a later error can open a fresh one.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.cancel();
            alertDialog = null;
        }

        if (settingsDialog.isShowing()) {
            settingsDialog.dismiss();
        }
        if (overflowDialog.isShowing()) {
            overflowDialog.dismiss();
        }
        // The renderer and share views are dismissed without a showing check, unlike the two
        // dialog fragments above.
        rendererDialog.dismiss();
        shareView.dismiss();

        hideLoadingIndicator();
        if (player != null) {
            player.suspendPlayer();
            // The controller's surface is cleared only if it is still this fragment's view, so a
            // surface attached by someone else is left alone.
            if (player.getSurface() == surfaceView) {
                player.setSurfaceView(null);
            }
            player.removeListener(playerListener);
        }

        // The holder callback is removed before the view leaves the layout, so a later surface
        // creation on this holder cannot start or resume the player again.
        if (surfaceView != null) {
            surfaceView.getHolder().removeCallback(surfaceCallback);

            surfaceAreaLayout.removeView(surfaceView);
            surfaceView = null;
        }
        // Undoes the immersive flags and the keep-screen-on flag set during playback, and lets the
        // user rotate the screen again.
        showSystemUi();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (Activity) context;
        this.application = (MOJApplication) this.activity.getApplication();
        this.player = this.application.getDlnaPlayerController();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        this.rootLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_mediaplayer, container, false);
        return this.rootLayout;
    }

    /**
     * Looks up every control view, wires the done button, the share-view listener and the fling
     * detector, and creates the dialogs and the auto-hide Timer. Listeners for the other buttons
     * are set later, per item, by the two control set-up methods.
     */
    private void bindViews() {
        this.surfaceAreaLayout = (AspectRatioFrameLayout) activity.findViewById(R.id.player_surfaceview_area);
        this.surfaceAreaLayout.setAspectRatio(16.0f / 9.0f);

        this.upperControlBar = (FrameLayout) activity.findViewById(R.id.upper_controlbar);
        this.lowerControlBar = (LinearLayout) activity.findViewById(R.id.lower_controlbar);

        this.doneButton = (ImageView) activity.findViewById(R.id.player_done_button);
        this.doneButton.setOnClickListener(this);

        this.scrubSeekBar = (ScrubSeekBar) activity.findViewById(R.id.player_seekbar);
        this.secondarySeekBar = (SeekBar) activity.findViewById(R.id.player_seekbar_secondary);

        this.playButton = (ImageView) activity.findViewById(R.id.player_play_button);
        this.pauseButton = (ImageView) activity.findViewById(R.id.player_pause_button);
        this.chapterBackButton = (ImageView) activity.findViewById(R.id.chapter_back);
        this.chapterSkipButton = (ImageView) activity.findViewById(R.id.chapter_skip);

        this.scrubTimeView = (TextView) activity.findViewById(R.id.scrub_time);

        this.settingButton = (ImageView) activity.findViewById(R.id.player_setting_button);

        this.titleLowerView = (TextView) activity.findViewById(R.id.player_title_lower);
        this.titleUpperView = (TextView) activity.findViewById(R.id.player_title_upper);
        this.volumeBar = (SeekBar) activity.findViewById(R.id.player_volumebar);

        this.playTimeView = (TextView) activity.findViewById(R.id.player_play_time);
        this.playBackButton = (ImageView) activity.findViewById(R.id.play_back);
        this.playSkipButton = (ImageView) activity.findViewById(R.id.play_skip);
        this.playControlArea = (LinearLayout) activity.findViewById(R.id.play_controle_area);
        this.channelScrollView = (HorizontalScrollView) activity.findViewById(R.id.channel_control_area);

        this.overflowButton = (ImageView) activity.findViewById(R.id.player_overflow);
        this.playSkipButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.btn_skip_next_30sec));

        this.contentSourceView = (ImageView) activity.findViewById(R.id.player_content_source);
        // With all four transport buttons grayed and disabled at bind time, none of them is active
        // before an item is prepared.
        applyTransportStyles(disabledValue, disabledValue);

        this.skipAdCountView = (TextView) activity.findViewById(R.id.player_skip_ad_count);
        this.skipAdButton = (LinearLayout) activity.findViewById(R.id.player_skip_ad_button);

        this.progressMessageView = (TextView) activity.findViewById(R.id.player_progress_message);
        this.loadingProgress = (ProgressBar) activity.findViewById(R.id.player_loading_progress);

        // On a second bind the old Timer and any pending hide task are cancelled first, so no
        // stale task fires against the new views.
        if (this.uiTimer != null) {
            cancelHideTimer();
            this.uiTimer.cancel();
        }
        this.uiTimer = new Timer();

        this.rendererDialog = new DigitalOutDialog(getActivity());
        this.settingsDialog = new SettingsDialogFragment();
        this.overflowDialog = new OverflowDialogFragment();

        this.shareView = (SwipeAndShareView) activity.findViewById(R.id.swipe_and_share_view_on_player);
        this.shareView.setEventListener(this.swipeListener);

        this.swipeArea = (FrameLayout) activity.findViewById(R.id.player_swipe_area);
        // The detector only reports flings; onTouch feeds it every event from the swipe area.
        this.gestureDetector = new GestureDetector(activity, gestureListener);

        this.performanceMonitorView = (PerformanceMonitorView) activity.findViewById(R.id.performance_monitor);

        this.audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    /**音量調節バーの設定 */
    private void bindVolumeBar(SeekBar volumebar) {
        if (volumebar == null) return;
        volumebar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }
            }
        });

        int volume = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The max is set before the progress because SeekBar clamps progress to its current max.
        volumebar.setMax(maxVolume);
        volumebar.setProgress(volume);
    }

    /**表示文字の設定 */
    private void applyTransportStyles(String playValue, String chapterValue) {
        if (player == null) {
            setPlayJumpButtons(disabledValue);
            setChapterButtons(disabledValue);
            return;
        }

        if (player.getConnectState() != 1) {
            setPlayJumpButtons(disabledValue);
            setChapterButtons(disabledValue);
        } else {
            setPlayJumpButtons(playValue);
            setChapterButtons(chapterValue);
        }
    }

    /**表示文字の設定 */
    private void setPlayJumpButtons(String value) {
        // Both branches leave the buttons visible; the disabled branch tints them and makes them
        // unclickable, and the other branch clears the tint and enables them.
        if (disabledValue.equals(value)) {
            this.playBackButton.setVisibility(View.VISIBLE);
            this.playBackButton.setColorFilter(R.color.gray, PorterDuff.Mode.DST_IN);
            this.playBackButton.setEnabled(false);

            this.playSkipButton.setVisibility(View.VISIBLE);
            this.playSkipButton.setColorFilter(R.color.gray, PorterDuff.Mode.DST_IN);
            this.playSkipButton.setEnabled(false);
        } else {
            this.playBackButton.setColorFilter(null);
            this.playBackButton.setEnabled(true);
            this.playBackButton.setVisibility(View.VISIBLE);

            playSkipButton.setColorFilter(null);
            playSkipButton.setEnabled(true);
            playSkipButton.setVisibility(View.VISIBLE);
        }
    }

    private void setChapterButtons(String value) {
        // Same visible-but-inert handling as the jump buttons, applied to the chapter pair.
        if (disabledValue.equals(value)) {
            this.chapterBackButton.setVisibility(View.VISIBLE);
            this.chapterBackButton.setColorFilter(R.color.gray, PorterDuff.Mode.DST_IN);
            this.chapterBackButton.setEnabled(false);

            chapterSkipButton.setVisibility(View.VISIBLE);
            chapterSkipButton.setColorFilter(R.color.gray, PorterDuff.Mode.DST_IN);
            chapterSkipButton.setEnabled(false);
        } else {
            this.chapterBackButton.setColorFilter(null);
            this.chapterBackButton.setEnabled(true);
            this.chapterBackButton.setVisibility(View.VISIBLE);

            chapterSkipButton.setColorFilter(null);
            chapterSkipButton.setEnabled(true);
            chapterSkipButton.setVisibility(View.VISIBLE);
        }
    }

    /**表示文字の初期化 */
    private void resetControls() {
        this.doneButton.setColorFilter(R.color.gray, PorterDuff.Mode.DST_IN);
        this.doneButton.setEnabled(false);

        this.playButton.setColorFilter(R.color.gray, PorterDuff.Mode.DST_IN);
        this.playButton.setEnabled(false);

        this.pauseButton.setColorFilter(R.color.gray, PorterDuff.Mode.DST_IN);
        this.pauseButton.setEnabled(false);

        applyTransportStyles(disabledValue, disabledValue);

        this.settingButton.setColorFilter(R.color.gray, PorterDuff.Mode.DST_IN);
        this.settingButton.setEnabled(false);

        this.contentSourceView.setVisibility(View.INVISIBLE);
        this.contentSourceView.setImageDrawable(null);

        this.overflowButton.setColorFilter(R.color.gray, PorterDuff.Mode.DST_IN);
        this.overflowButton.setEnabled(false);

        this.skipAdButton.setVisibility(View.GONE);
        this.skipAdButton.setEnabled(false);

        this.skipAdCountView.setVisibility(View.GONE);
        this.skipAdCountView.setEnabled(false);

        // The grayout bar and the disabled thumb are the same pair that onPreparing swaps back to
        // the normal look for seekable non-ad items.
        this.scrubSeekBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.mediaplayer_seekbar_grayout));
        this.scrubSeekBar.setThumb(ContextCompat.getDrawable(getActivity(), R.drawable.nob_ply_d));
        this.scrubSeekBar.setEnabled(false);

        hideLoadingIndicator();
        hideChannelList();
        this.controlsReady = false;
    }

    /**表示文字の更新 */
    private void refreshPlaybackUi() {
        if (this.controlsVisible) {
            applyCurrentOrientation();
        } else {
            updateFullscreen();
        }

        this.player.getPlayStateValue();
        int volume = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The max comes before the progress so the progress is not clamped to a stale max.
        this.volumeBar.setMax(maxVolume);
        this.volumeBar.setProgress(volume);
    }

    /**
     * One-shot: 400 ms after a press on the swipe area it hides the bars if the screen is
     * landscape; releasing the finger before that cancels it.
     */
    private Timer orientationTimer = null;
    private int orientationDelay = 400;
    /**
     * One-shot: 1000 ms after a press it activates the share view, so only a press held that long
     * opens it.
     */
    private Timer swipeTimer = null;
    private int swipeDelay = 1000;

    /** スワイプ&シェアイベントリスナ */
    private SwipeAndShareView.EventListener swipeListener = new SwipeAndShareView.EventListener() {
        /** コントロール表示 */
        @Override
        public void onHide() {
            showControls();
        }

        /** タイルのクリックイベント */
        @Override
        public void onSelect(int mode, int ctrlType, Object spec) {
            // Only mode 0 closes the player; the mode and control type are stored first so
            // onFinish can pass them to the PlaybackListener.
            if (mode == 0) {
                MOJMediaPlayerFragment.this.playbackMode = mode;
                MOJMediaPlayerFragment.this.ctrlType = ctrlType;
                closePlayer();
            }
        }

        /** コントロール非表示 */
        @Override
        public void onShow() {
            hideControls();
        }
    };

    /**
     * Each Timer is created only while its field is null. The fields stay set after the tasks
     * fire, so a new press schedules again only after cancelTimers clears them. TimerTask.run
     * executes on the Timer's own thread, which is why each task posts its view work through
     * runOnUiThread.
     */
    private void startHideTimers() {
        if (this.orientationTimer == null) {
            this.orientationTimer = new Timer();
            TimerTask task = new TimerTask() {

                @Override
                public void run() {
                    MOJMediaPlayerFragment.this.activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // The orientation is read when the task fires, not when it was
                            // scheduled, so a rotation within the 400 ms is taken into account.
                            Configuration config = MOJMediaPlayerFragment.this.application.getResources().getConfiguration();

                            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                MOJMediaPlayerFragment.this.hideControls();
                            }
                        }
                    });
                }
            };
            this.orientationTimer.schedule(task, orientationDelay);
        }

        if (this.swipeTimer == null) {
            this.swipeTimer = new Timer();
            TimerTask task = new TimerTask() {

                @Override
                public void run() {
                    MOJMediaPlayerFragment.this.activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            MOJMediaPlayerFragment.this.shareView.activate();
                        }
                    });
                }
            };
            this.swipeTimer.schedule(task, swipeDelay);
        }
    }

    /**------------------------------- ChannelList -------------------------------- */
    /** チャンネルリスト */
    ArrayList<PlaybackItem> channelList = null;

    /** 選択中番組 */
    private int selectedChannel = -1;

    /** スワイプイベントの補足 */
    private GestureDetector gestureDetector = null;

    /**
     * The minimum horizontal travel in pixels between the first and last touch points for a fling
     * to change channel.
     */
    private final int flingThreshold = 150;

    /**
     * Acts only in tuner playback. With a start x of 400 and an end x of 200 the distance is 200,
     * which is over 150, and the negative velocity starts the next channel, while a rightward
     * fling starts the previous one. Returning true makes onTouch skip its tap toggle.
     */
    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (player.isTunerPlayer() && Math.abs(e2.getX() - e1.getX()) > flingThreshold) {
                if (velocityX < 0) {
                    player.startNextPlayer();
                } else {
                    player.startPrevPlayer();
                }
                return true;
            }
            return false;
        }
    };

    /**
     * Each cell's view id is set to its list index, which is what updateChannelSelection and
     * scrollToSelectedChannel use to find cells later. A tap on a cell marks it selected, updates
     * the highlight and asks the controller to play that index.
     */
    private void buildChannelList() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        ViewGroup channelLayout = (LinearLayout) this.activity.findViewById(R.id.channel_items);
        channelLayout.removeAllViews();
        for (int i = 0; i < channelList.size(); i++) {
            LinearLayout channelCell = (LinearLayout) inflater.inflate(R.layout.player_channel_item, channelLayout, false);
            TextView numberView = (TextView) channelCell.findViewById(R.id.channel_number);
            numberView.setText(channelList.get(i).detailA);
            TextView nameView = (TextView) channelCell.findViewById(R.id.channel_name);
            nameView.setText(channelList.get(i).displayName);
            WebImageView imageView = (WebImageView) channelCell.findViewById(R.id.channel_image);
            imageView.setImage(channelList.get(i).detailB);
            // A final copy is captured because the loop counter cannot be used inside the
            // anonymous listener.
            final int index = i;
            channelCell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedChannel = index;
                    updateChannelSelection();
                    player.playTunerChannel(index);
                }
            });
            // Ids start at 0, and scrollToSelectedChannel reads the width of the cell with id 0,
            // so an empty list leaves that lookup without a cell.
            channelCell.setId(i);
            channelCell.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int currentState = player.getPlayStateValue();
                    int action = event.getAction();
                    if (action == MotionEvent.ACTION_DOWN) {
                        // Holding a finger on a cell cancels the auto-hide, and lifting or
                        // cancelling re-arms it in states 6 and 7.
                        cancelHideTimer();
                    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        if (currentState == 6 || currentState == 7) {
                            scheduleControlsHide();
                        }
                    }
                    // The event is not consumed, so the cell's click listener still receives the
                    // tap.
                    return false;
                }
            });
            channelLayout.addView(channelCell);
        }

        scrollToSelectedChannel();
        updateChannelSelection();
        this.channelScrollView.setVisibility(View.VISIBLE);
    }

    /**
     * Scrolls only when the measured strip is wider than the display, and assumes every cell is as
     * wide as the first one. With a 1080 px screen, 200 px cells, 10 channels and index 4: the
     * margin is 440, the left overflow is 360 and the right overflow is 560, so the centred branch
     * scrolls to 800 + 100 - 540 = 360. Index 1 gives a negative left overflow and scrolls fully
     * left; index 8 gives 200 - 440 and scrolls fully right.
     */
    private void scrollToSelectedChannel() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // 横幅を算出
        LinearLayout channelLayout = (LinearLayout) this.activity.findViewById(R.id.channel_items);
        // An unspecified spec lets the strip report its full natural width instead of a width
        // clipped to the screen, and it works before the strip has been laid out.
        channelLayout.measure(View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED));
        int totalWidth = channelLayout.getMeasuredWidth();

        // セルの横幅を取得
        LinearLayout channelCell = (LinearLayout) channelLayout.findViewById(0);
        int cellWidth = channelCell.getMeasuredWidth();

        if (totalWidth > size.x) {
            int pageMargin = (size.x - cellWidth) / 2;
            int selectedCenterSize = (selectedChannel) * cellWidth;
            int leftBeyondPage = selectedChannel * cellWidth - pageMargin;
            int rightBeyondPage = cellWidth * (channelList.size() - selectedChannel - 1) - pageMargin;

            if (leftBeyondPage < 0) {
                // 一番左
                this.channelScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        channelScrollView.fullScroll(HorizontalScrollView.FOCUS_LEFT);
                    }
                });
            } else if (rightBeyondPage < 0) {
                // 一番右
                this.channelScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        channelScrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                    }
                });
            } else {
                // セルがセンター
                final int x = selectedCenterSize + cellWidth / 2 - size.x / 2;
                this.channelScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        channelScrollView.smoothScrollTo(x, 0);
                    }
                });
            }
        }
    }

    private void hideChannelList() {
        this.channelScrollView.setVisibility(View.GONE);
    }

    /**
     * Only the cell whose index equals selectedChannel is marked selected; an index of -1 clears
     * every cell.
     */
    private void updateChannelSelection() {
        LinearLayout channelLayout = (LinearLayout) this.activity.findViewById(R.id.channel_items);
        for (int i = 0; i < channelList.size(); i++) {
            LinearLayout channelCell = (LinearLayout) channelLayout.findViewById(i);
            if (i == selectedChannel) {
                channelCell.setSelected(true);
            } else {
                channelCell.setSelected(false);
            }
        }
    }

    /**
     * ------------------------------ Player Controller ------------------------------
     */
    private Handler updateHandler = new Handler() {

        // Each message re-posts message 1 after 100 ms, so the loop runs until a removeMessages(1)
        // call stops it.
        @Override
        public void handleMessage(Message msg) {
            refreshPlaybackUi();
            sendEmptyMessageDelayed(1, 100);
        }
    };

    /**
     * Connect states 1 and 3 show the preparing text and 2 and 4 the connecting text; any other
     * state keeps the earlier text. The spinner and text are shown in every case and stay up until
     * hideLoadingIndicator runs, for example on the first frame.
     */
    private void updateLoadingState() {
        int connectState = player.getConnectState();
        switch (connectState) {
            case 1:
                this.progressMessageView.setText(R.string.prepare_for_play);
                break;
            case 2:
                this.progressMessageView.setText(R.string.connecting_to_device);
                break;
            case 3:
                this.progressMessageView.setText(R.string.prepare_for_play);
                break;
            case 4:
                this.progressMessageView.setText(R.string.connecting_to_device);
                break;
        }
        this.loadingProgress.setVisibility(View.VISIBLE);
        this.progressMessageView.setVisibility(View.VISIBLE);
    }

    /**
     * Registered in surfaceCreated and removed in onFinish and stopPlayback; its callbacks drive
     * all the control state on screen.
     */
    private DlnaPlayerController.PlayerListener playerListener = new DlnaPlayerController.PlayerListener() {

        @Override
        public void onVideoSize(int width, int height, int degree, float density) {
            // The displayed ratio is width * density / height, with a zero height falling back to
            // 1.0. A 1440x1080 frame with density 1.333 gives about 1.78, close to 16:9.
            surfaceAreaLayout.setAspectRatio(height == 0 ? 1.0f : width * density / height);
        }

        // Takes place at the start of each item. It resets the share-view targets and the close
        // reason, hides the surface, shows the loading text and builds the ad or standard controls
        // for the item.
        @Override
        public void onConnecting(PlaybackItem playerInfo) {
            PlaybackItem currentInfo = playerInfo;

            boolean isAd = currentInfo.contentType == DlnaPlayerController.ContentType.AD;
            int connectState = player.getConnectState();
            DeviceRecord currentDevice = application.findRendererItem();
            String rendererName = currentDevice != null ? currentDevice.session.getFriendlyName() : null;
            int rendererCtrlType = Integer.valueOf(currentInfo.item.rendererInfo.ctrlType);
            String iconUrl = currentInfo.item.rendererInfo.iconUrl;
            // Ads get control type 0 and no icon, so the share view offers no renderer actions
            // during an ad.
            if (isAd) {
                rendererCtrlType = 0;
                iconUrl = null;
            }
            // These are reset so a choice made during an earlier item is not reported again when
            // this item finishes.
            MOJMediaPlayerFragment.this.playbackMode = 1;
            MOJMediaPlayerFragment.this.ctrlType = 0;

            // Without a source the share view gets no renderer name, icon or control type.
            if (currentInfo.source != null) {
                shareView.setRendererFriendlyName(rendererName);
                shareView.setIconUrl(iconUrl);
                shareView.setCtrlType(rendererCtrlType);
            } else {
                shareView.setRendererFriendlyName(null);
                shareView.setCtrlType(0);
                shareView.setIconUrl(null);
            }

            surfaceAreaLayout.setVisibility(View.INVISIBLE);

            updateLoadingState();

            if (isAd) {
                showDurationControls(currentInfo);
            } else {
                showStandardControls(currentInfo, connectState);
            }

            // The set-up methods call showControls, which can arm the auto-hide in landscape;
            // cancelling here keeps the bars up while the item connects, and onStart arms it
            // again.
            cancelHideTimer();
        }

        @Override
        public void onConnected(PlaybackItem playerInfo) {
        }

        // The dialog cannot be cancelled, and its OK button finishes the activity; the activity is
        // also finished 3000 ms later whether or not OK was pressed.
        @Override
        public void onDebuggerDetected() {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.error_message_unsupported_device);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.finish();
                }
            });
            builder.setCancelable(false);
            builder.show();

            final Handler handler = new Handler();
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    activity.finish();
                }
            };
            handler.postDelayed(runnable, 3000);
        }

        @Override
        public void onDigitalOutDetected(boolean enabled) {
            toggleRendererDialog(enabled);
        }

        // Does nothing until controlsReady. For a non-ad item it sets the settings and overflow
        // buttons and the source icon. With a non-zero duration the play button stays disabled
        // until onStart, and the seek bar is made active for non-ads only. A non-ad item with a
        // duration then enables the jump buttons and sets the chapter buttons from chapterTimes
        // and returns; zero-duration items and ads fall through and have all four buttons
        // disabled.
        @Override
        public void onPreparing(PlaybackItem playerInfo) {
            PlaybackItem currentInfo = playerInfo;

            if (!controlsReady) return;
            updateLoadingState();

            boolean isAd = currentInfo.contentType == DlnaPlayerController.ContentType.AD;
            int duration = currentInfo.durationSec;
            int currentPosition = currentInfo.positionMs;
            String playValue;
            // The flag is passed as the second argument to applyTransportStyles, so a missing
            // chapterTimes disables only the chapter buttons.
            if (currentInfo.chapterTimes != null) {
                playValue = enabledValue;
            } else {
                playValue = disabledValue;
            }

            surfaceAreaLayout.setVisibility(View.INVISIBLE);

            if (!isAd) {
                settingButton.setVisibility(View.VISIBLE);

                if (currentInfo.source != null) {
                    settingButton.setColorFilter(null);
                    settingButton.setEnabled(true);
                } else {
                    settingButton.setColorFilter(R.color.gray, PorterDuff.Mode.DST_IN);
                    settingButton.setEnabled(false);
                }

                if (hasCtrlType()) {
                    overflowButton.setVisibility(View.VISIBLE);
                    overflowButton.setColorFilter(null);
                    overflowButton.setEnabled(true);
                } else {
                    overflowButton.setVisibility(View.VISIBLE);
                    overflowButton.setColorFilter(R.color.gray, PorterDuff.Mode.DST_IN);
                    overflowButton.setEnabled(false);
                }
            }

            Drawable sourceIcon = null;
            // Tuner mode always gets one icon; otherwise connect state 1 or 3 picks one of two
            // icons, and any other state clears the icon.
            if (player.isTunerMode()) {
                sourceIcon = ContextCompat.getDrawable(getActivity(), R.drawable.icon_text_mochidashi);
            } else {
                int connectState = player.getConnectState();
                if (connectState == 1) {
                    sourceIcon = ContextCompat.getDrawable(getActivity(), R.drawable.icon_text_takunai);
                } else if (connectState == 3) {
                    sourceIcon = ContextCompat.getDrawable(getActivity(), R.drawable.icon_text_takugai);
                }
            }
            contentSourceView.setImageDrawable(sourceIcon);

            if (duration != 0) {
                pauseButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
                playButton.setEnabled(false);
                playButton.setColorFilter(R.color.gray, PorterDuff.Mode.DST_IN);

                playTimeView.setText(AppUtils.formatDurationMillis(currentPosition));
                playTimeView.setVisibility(View.VISIBLE);

                scrubSeekBar.setProgress(currentPosition);
                if (isAd) {
                    scrubSeekBar.setThumb(ContextCompat.getDrawable(getActivity(), R.drawable.nob_ply_d));
                    scrubSeekBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.mediaplayer_seekbar_grayout));
                    scrubSeekBar.setEnabled(false);
                } else {
                    scrubSeekBar.setThumb(ContextCompat.getDrawable(getActivity(), R.drawable.nob_ply_n));
                    scrubSeekBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.mediaplayer_seekbar));
                    scrubSeekBar.setEnabled(true);
                    // Cleared here so a drag left over from an earlier item does not keep blocking
                    // progress updates.
                    seekDragging = false;
                }

                secondarySeekBar.setProgress(currentPosition);
                secondarySeekBar.setVisibility(View.GONE);

                if (!isAd) {
                    applyTransportStyles(enabledValue, playValue);
                    return;
                }
            }
            applyTransportStyles(disabledValue, disabledValue);
        }

        @Override
        public void onConnectStateChanged(PlaybackItem playerInfo, int value) {
            updateLoadingState();
        }

        // Swaps in the pause button only for non-ad items with a duration, then arms the 5 second
        // auto-hide when the screen is landscape.
        @Override
        public void onStart(PlaybackItem playerInfo) {
            PlaybackItem currentInfo = playerInfo;

            if (!controlsReady) return;
            boolean isAd = currentInfo.contentType == DlnaPlayerController.ContentType.AD;
            int duration = currentInfo.durationSec;
            if (!isAd && duration != 0) {
                playButton.setColorFilter(null);
                playButton.setEnabled(true);
                playButton.setVisibility(View.GONE);

                pauseButton.setColorFilter(null);
                pauseButton.setEnabled(true);
                pauseButton.setVisibility(View.VISIBLE);
            }
            scheduleControlsHide();
        }

        // Tears down the screen for the ended item in a fixed order: dialogs, controls and hide
        // timer first, then the listener callbacks, then the surface. It dereferences surfaceView
        // directly, so it depends on the surface still being attached. Positions go out in
        // seconds; for example, positionMs 125400 is reported as 125.
        @Override
        public void onFinish(PlaybackItem playerInfo) {
            PlaybackItem currentInfo = playerInfo;
            boolean isPlaying = currentInfo.connected;
            int position = currentInfo.positionMs;
            ConnectionState renderer = currentInfo.source;
            MediaItem item = currentInfo.item;

            surfaceAreaLayout.setVisibility(View.INVISIBLE);

            if (settingsDialog.isShowing()) {
                settingsDialog.dismiss();
            }
            if (overflowDialog.isShowing()) {
                overflowDialog.dismiss();
            }
            resetControls();
            cancelHideTimer();

            playbackListener.onTrackChanged(ctrlType, currentInfo.item, currentInfo.connected);
            if (shareView.getCtrlType() != 0) {
                // A disconnected item reports -1 instead of its position in the details callback,
                // while onPlayStateChanged below always gets the position.
                playbackListener.onDetailsUpdated(playbackMode, isPlaying ? position / 1000 : -1, ctrlType, renderer, item);
            }
            rendererDialog.dismiss();
            playbackListener.onPlayStateChanged(isPlaying, position / 1000, item, renderer);

            // The listener is removed before the surface is taken down, so no further callback for
            // this item reaches the views being cleared.
            player.removeListener(playerListener);
            surfaceView.getHolder().removeCallback(surfaceCallback);
            surfaceAreaLayout.removeView(surfaceView);
            surfaceView = null;
            showSystemUi();
        }

        // Runs for every progress tick. The time label always updates, but the thumb moves only
        // when the user is not dragging. For ads, with a skip time of 5 s and a position of 2300
        // ms, the countdown shows 5 - 2 = 3; at 5000 ms the countdown hides and the skip button
        // appears.
        @Override
        public void onItemUpdated(PlaybackItem playerInfo) {
            PlaybackItem currentInfo = playerInfo;

            if (!controlsReady) return;
            boolean isAd = currentInfo.contentType == DlnaPlayerController.ContentType.AD;
            int currentPosition = currentInfo.positionMs;
            int adskip = currentInfo.adTimeSec;

            playTimeView.setText(AppUtils.formatDurationMillis(currentPosition));

            if (!seekDragging) {
                scrubSeekBar.setProgress(currentPosition);
            }

            if (isAd) {
                if (currentPosition / 1000 < adskip) {
                    skipAdCountView.setText(String.format(getResources().getString(R.string.ad_skip_count), (adskip) - (currentPosition / 1000)));
                    skipAdCountView.setVisibility(View.VISIBLE);
                    skipAdCountView.setEnabled(true);

                    skipAdButton.setVisibility(View.GONE);
                    skipAdButton.setEnabled(false);
                } else {
                    skipAdCountView.setVisibility(View.GONE);
                    skipAdCountView.setEnabled(false);

                    skipAdButton.setVisibility(View.VISIBLE);
                    skipAdButton.setEnabled(true);
                }
            }
        }

        // Shows one modal error dialog at a time. The HTML message is shown in a WebView, and the
        // error codes are joined into a second WebView with zero height; for codes A and B the
        // text is "ERRCODE1=A<BR>ERRCODE2=B". A long press on the message gives the code view its
        // full height, and OK clears the field and closes the player.
        @Override
        public void onError(String errorMessage, ArrayList<String> errorCodes) {
            if (settingsDialog.isShowing()) {
                settingsDialog.dismiss();
            }
            if (overflowDialog.isShowing()) {
                overflowDialog.dismiss();
            }
            shareView.dismiss();
            hideLoadingIndicator();

            if (alertDialog == null) {
                // エラーダイアログを表示します（OKが押された場合はプレイヤーを終了します）
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                LinearLayout layout = new LinearLayout(application.getApplicationContext());
                layout.setOrientation(LinearLayout.VERTICAL);

                WebView message = createWebView(application.getApplicationContext(), errorMessage);
                message.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layout.addView(message, lp);

                String codeMessage = new String();
                for (int i = 0; i < errorCodes.size(); i++) {
                    if (i != 0) {
                        codeMessage += "<BR>";
                    }
                    codeMessage += "ERRCODE" + String.valueOf(i + 1) + "=" + errorCodes.get(i);
                }

                final WebView code = createWebView(application.getApplicationContext(), codeMessage);
                code.setVisibility(View.VISIBLE);
                // A height of 0 keeps the code view collapsed until the long-press handler
                // replaces its layout params.
                LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0);
                layout.addView(code, lp2);
                // 長押しでエラーコードを表示
                message.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        code.setLayoutParams(lp2);
                        return true;
                    }
                });

                builder.setView(layout);
                builder.setCancelable(false);
                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog = null;
                        closePlayer();
                    }
                });
                alertDialog = builder.create();
                alertDialog.show();
            }
        }

        // In tuner playback it finds the first list entry equal to the new item and updates the
        // title, highlight and scroll; with no match nothing changes. Other playback only updates
        // the lower title. channelList must already be set by onContentList when the controller is
        // in tuner mode.
        @Override
        public void onContentChanging(PlaybackItem playerInfo) {
            PlaybackItem currentInfo = playerInfo;

            if (player.isTunerPlayer()) {
                for (int i = 0; i < channelList.size(); i++) {
                    if (channelList.get(i).equals(currentInfo)) {
                        selectedChannel = i;
                        titleUpperView.setText(currentInfo.displayName);
                        updateChannelSelection();
                        scrollToSelectedChannel();
                        return;
                    }
                }
            } else {
                titleLowerView.setText(currentInfo.subtitle);
            }
        }

        @Override
        public void onFixResult(PlaybackItem playerInfo, int sessionId, int result) {
            PlaybackItem currentInfo = playerInfo;

            boolean isPlaying = currentInfo.connected;
            MediaItem item = currentInfo.item;
            ConnectionState renderer = currentInfo.source;
            // The session id and result are passed through in the position and direction slots of
            // onProgressUpdated.
            playbackListener.onProgressUpdated(isPlaying, sessionId, item, renderer, result);
        }

        @Override
        public void onSuspend(PlaybackItem playerInfo) {
            surfaceAreaLayout.setVisibility(View.INVISIBLE);
        }

        // Stores the list and the selected index, which later taps, flings and onContentChanging
        // all index into; the strip is built only for tuner playback.
        @Override
        public void onContentList(ArrayList<PlaybackItem> channelList, int num) {
            MOJMediaPlayerFragment.this.channelList = channelList;
            MOJMediaPlayerFragment.this.selectedChannel = num;

            if (player.isTunerPlayer()) {
                buildChannelList();
            } else {
                hideChannelList();
            }
        }

        @Override
        public void onFirstFrame() {
            // The surface stays hidden from onConnecting until here, so no stale or blank frame is
            // shown while the item loads.
            surfaceAreaLayout.setVisibility(View.VISIBLE);
            hideLoadingIndicator();
        }

        // Swaps to the play button only if pause was showing, then shows the bars and arms the
        // landscape auto-hide.
        @Override
        public void onPause(PlaybackItem playerInfo) {
            if (!controlsReady) return;
            if (pauseButton.getVisibility() == View.VISIBLE) {
                pauseButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
            }
            showControls();

            scheduleControlsHide();
        }
    };

    /** 広告再生時のコントロール設定 */
    private void showDurationControls(PlaybackItem playerInfo) {
        PlaybackItem currentInfo = playerInfo;

        TextView durationView = (TextView) getView().findViewById(R.id.duration);
        // Duration is in seconds and the formatter takes milliseconds; for example, 30 becomes
        // 30000 before formatting.
        durationView.setText(AppUtils.formatDurationMillis(currentInfo.durationSec * 1000));
        durationView.setVisibility(View.VISIBLE);

        doneButton.setColorFilter(null);
        doneButton.setEnabled(true);

        // シークバーのセット
        scrubSeekBar.setMax(currentInfo.durationSec * 1000);
        scrubSeekBar.setProgress(currentInfo.positionMs);
        // No change listener is attached, so a drag on an ad bar cannot seek.
        scrubSeekBar.setOnSeekBarChangeListener(null);
        scrubSeekBar.setOnTouchListener(this);
        scrubSeekBar.setVisibility(View.VISIBLE);

        scrubSeekBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.mediaplayer_seekbar_grayout));
        scrubSeekBar.setThumb(ContextCompat.getDrawable(getActivity(), R.drawable.nob_ply_d));
        scrubSeekBar.setEnabled(false);

        secondarySeekBar.setMax(currentInfo.durationSec * 1000);
        secondarySeekBar.setVisibility(View.GONE);

        // 再生・一時停止・スキップのセット
        playTimeView.setVisibility(View.INVISIBLE);
        playButton.setOnClickListener(null);
        playButton.setVisibility(View.GONE);
        playButton.setEnabled(false);
        pauseButton.setOnClickListener(null);
        pauseButton.setVisibility(View.GONE);
        pauseButton.setEnabled(false);

        chapterBackButton.setOnClickListener(null);
        chapterBackButton.setVisibility(View.GONE);
        chapterBackButton.setEnabled(false);
        chapterSkipButton.setOnClickListener(null);
        chapterSkipButton.setVisibility(View.GONE);
        chapterSkipButton.setEnabled(false);

        playBackButton.setOnClickListener(null);
        playBackButton.setVisibility(View.GONE);
        playBackButton.setEnabled(false);
        playSkipButton.setOnClickListener(null);
        playSkipButton.setVisibility(View.GONE);
        playSkipButton.setEnabled(false);

        settingButton.setOnClickListener(null);
        settingButton.setVisibility(View.GONE);
        settingButton.setEnabled(false);

        overflowButton.setOnClickListener(null);
        overflowButton.setVisibility(View.GONE);
        overflowButton.setEnabled(false);

        // 広告スキップのセット
        skipAdButton.setOnClickListener(this);
        skipAdButton.setVisibility(View.GONE);
        skipAdButton.setEnabled(false);

        skipAdCountView.setOnClickListener(null);
        skipAdCountView.setVisibility(View.GONE);
        skipAdCountView.setEnabled(false);

        // 音量調節バーのセット
        volumeBar.setOnTouchListener(this);
        bindVolumeBar(volumeBar);

        // スワイプ関連のセット
        swipeArea.setOnTouchListener(this);
        surfaceAreaLayout.setOnTouchListener(null);

        // タイトルの指定
        titleUpperView.setVisibility(View.GONE);
        titleLowerView.setVisibility(View.VISIBLE);

        showControls();

        controlsReady = true;
    }

    /** 通常再生時のコントロール設定 */
    private void showStandardControls(PlaybackItem playerInfo, int connectState) {
        PlaybackItem currentInfo = playerInfo;

        doneButton.setColorFilter(null);
        doneButton.setEnabled(true);

        if (currentInfo.durationSec != 0) {
            TextView durationView = (TextView) getView().findViewById(R.id.duration);
            durationView.setText(AppUtils.formatDurationMillis(currentInfo.durationSec * 1000));
            durationView.setVisibility(View.VISIBLE);

            scrubSeekBar.setMax(currentInfo.durationSec * 1000);
            scrubSeekBar.setOnSeekBarChangeListener(seekBarListener);
            scrubSeekBar.setOnTouchListener(this);
            scrubSeekBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.mediaplayer_seekbar_grayout));
            scrubSeekBar.setThumb(ContextCompat.getDrawable(getActivity(), R.drawable.nob_ply_d));
            scrubSeekBar.setVisibility(View.VISIBLE);
            scrubSeekBar.setEnabled(false);

            // A zero or negative start position resets the bar to 0 and hides the time label until
            // the first progress tick shows it.
            if (currentInfo.positionMs > 0) {
                scrubSeekBar.setProgress(currentInfo.positionMs);
            } else {
                scrubSeekBar.setProgress(0);
                playTimeView.setVisibility(View.INVISIBLE);
            }

            secondarySeekBar.setMax(currentInfo.durationSec * 1000);
            secondarySeekBar.setVisibility(View.GONE);

            // Listeners are attached now while the button is disabled; onStart enables it.
            playButton.setOnClickListener(this);
            playButton.setVisibility(View.VISIBLE);
            playButton.setColorFilter(R.color.gray, PorterDuff.Mode.DST_IN);
            playButton.setEnabled(false);

            pauseButton.setOnClickListener(this);
            pauseButton.setVisibility(View.GONE);

            chapterBackButton.setOnClickListener(this);
            chapterSkipButton.setOnClickListener(this);
            playBackButton.setOnClickListener(this);
            playSkipButton.setOnClickListener(this);
            applyTransportStyles(disabledValue, disabledValue);

            titleUpperView.setVisibility(View.GONE);
            titleLowerView.setVisibility(View.VISIBLE);

            playControlArea.setVisibility(View.VISIBLE);
        } else {
            TextView durationView = (TextView) getView().findViewById(R.id.duration);
            durationView.setVisibility(View.INVISIBLE);

            scrubSeekBar.setVisibility(View.INVISIBLE);
            scrubSeekBar.setEnabled(false);

            playTimeView.setVisibility(View.INVISIBLE);

            secondarySeekBar.setVisibility(View.GONE);

            playButton.setVisibility(View.INVISIBLE);
            playButton.setEnabled(false);

            pauseButton.setVisibility(View.GONE);
            pauseButton.setEnabled(false);

            chapterBackButton.setVisibility(View.INVISIBLE);
            chapterBackButton.setEnabled(false);

            chapterSkipButton.setVisibility(View.INVISIBLE);
            chapterSkipButton.setEnabled(false);

            playBackButton.setVisibility(View.INVISIBLE);
            playBackButton.setEnabled(false);

            playSkipButton.setVisibility(View.INVISIBLE);
            playSkipButton.setEnabled(false);

            playControlArea.setVisibility(View.GONE);

            titleUpperView.setVisibility(View.VISIBLE);
            titleLowerView.setVisibility(View.GONE);
        }

        // These two click listeners are attached in both branches, so the settings and overflow
        // buttons respond whenever they are enabled.
        settingButton.setOnClickListener(this);
        overflowButton.setOnClickListener(this);

        if (connectState == 1 || connectState == 3) {
            settingButton.setVisibility(View.VISIBLE);
            if (currentInfo.source != null) {
                settingButton.setColorFilter(null);
                settingButton.setEnabled(true);
            } else {
                settingButton.setColorFilter(R.color.gray, PorterDuff.Mode.DST_IN);
                settingButton.setEnabled(false);
            }

            if (hasCtrlType()) {
                overflowButton.setVisibility(View.VISIBLE);
                overflowButton.setColorFilter(null);
                overflowButton.setEnabled(true);
            } else {
                overflowButton.setVisibility(View.VISIBLE);
                overflowButton.setColorFilter(R.color.gray, PorterDuff.Mode.DST_IN);
                overflowButton.setEnabled(false);
            }
        } else {
            settingButton.setVisibility(View.VISIBLE);
            settingButton.setColorFilter(R.color.gray, PorterDuff.Mode.DST_IN);
            settingButton.setEnabled(false);

            overflowButton.setVisibility(View.VISIBLE);
            overflowButton.setColorFilter(R.color.gray, PorterDuff.Mode.DST_IN);
            overflowButton.setEnabled(false);
        }

        skipAdButton.setOnClickListener(null);
        skipAdButton.setVisibility(View.GONE);
        skipAdButton.setEnabled(false);

        skipAdCountView.setOnClickListener(null);
        skipAdCountView.setVisibility(View.GONE);
        skipAdCountView.setEnabled(false);

        volumeBar.setOnTouchListener(this);
        bindVolumeBar(volumeBar);

        showControls();

        // スワイプ関連のセット
        swipeArea.setOnTouchListener(this);
        surfaceAreaLayout.setOnTouchListener(null);
        controlsReady = true;
    }

    /**
     * Seeks once, on release, to the last reported progress in milliseconds, which matches the
     * unit of the bar's max.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        // The last progress value seen, sent to seekPlayer when the finger lifts.
        private int lastProgress = 0;

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            seekDragging = false;
            scrubTimeView.setVisibility(View.GONE);
            player.seekPlayer(lastProgress);
        }

        // Copies the current progress into the secondary bar as the anchor that paused drags
        // measure their offset from.
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            seekDragging = true;
            scrubSeekBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.mediaplayer_seekbar_progress));

            scrubSeekBar.setThumb(ContextCompat.getDrawable(getActivity(), R.drawable.nob_ply_d));

            secondarySeekBar.setProgress(seekBar.getProgress());
            secondarySeekBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            scrubTimeView.setVisibility(View.VISIBLE);
            lastProgress = progress;

            if (pauseButton.getVisibility() == View.VISIBLE) {
                if (progress < 0) return;

                // Places the label along the bar. With a done button of 100, a time label of 150,
                // a scrub label of 120, a bar of 600 and progress 30000 of 60000, the offset is
                // 100 + 150 + 80 + (600 - 100) * 0.5 = 580.
                float posTransX = doneButton.getWidth() + playTimeView.getWidth() + scrubTimeView.getWidth() * 2 / 3 + (scrubSeekBar.getWidth() - scrubTimeView.getWidth() * 5 / 6) * ((float) progress / (float) seekBar.getMax());
                scrubTimeView.setTranslationX(posTransX);

                scrubTimeView.setText(AppUtils.formatDurationMillis(progress));
            } else {
                if (progress < 0) return;

                // While paused the label shows an offset from the anchor; an anchor of 60000 and a
                // progress of 45000 shows "-" followed by the formatted 15000.
                int sprogress = secondarySeekBar.getProgress();

                float posTransX = doneButton.getWidth() + playTimeView.getWidth() + scrubTimeView.getWidth() * 2 / 3 + (scrubSeekBar.getWidth() - scrubTimeView.getWidth() * 5 / 6) * ((float) progress / (float) seekBar.getMax());
                scrubTimeView.setTranslationX(posTransX);
                if (progress - sprogress >= 0) {
                    scrubTimeView.setText("+" + AppUtils.formatDurationMillis(progress - sprogress));
                } else {
                    scrubTimeView.setText("-" + AppUtils.formatDurationMillis(sprogress - progress));
                }
            }
        }
    };

    /**
     * --------------------------------- Controls Display ------------------------------ *
     */
    private void updateFullscreen() {
        applyFullscreenFlags(this.application.getResources().getConfiguration());
    }

    private void applyFullscreenFlags(Configuration config) {
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.rootLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * Runs on the uiTimer thread, so it does no view work and only passes a message to
     * controlsHandler on the main thread.
     */
    public class HideControlsTask extends TimerTask {
        @Override
        public void run() {
            Message toggleMsg = Message.obtain();
            toggleMsg.obj = Boolean.TRUE;
            controlsHandler.sendMessage(toggleMsg);
        }
    }

    /**
     * ------------------------------ Controls Lifecycle ------------------------------
     */
    public void hideControls() {
        this.controlsVisible = false;
        this.upperControlBar.setVisibility(View.GONE);
        this.lowerControlBar.setVisibility(View.GONE);
        this.contentSourceView.setVisibility(View.INVISIBLE);

        if (!this.application.isPortrait()) {
            cancelHideTimer();
        }
    }

    private void cancelHideTimer() {
        if (hideControlsTask != null) {
            hideControlsTask.cancel();
            hideControlsTask = null;
        }
    }

    /**
     * Landscape only. Any pending task is cancelled and replaced, so the 5000 ms delay restarts
     * from the latest call. uiTimer must already exist, which bindViews ensures.
     */
    private void scheduleControlsHide() {
        Configuration config = this.application.getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (hideControlsTask != null) {
                hideControlsTask.cancel();
            }

            hideControlsTask = new HideControlsTask();
            uiTimer.schedule(hideControlsTask, 5000);
        }
    }

    /**
     * Controls Handler
     */
    private Handler controlsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            boolean visible = (Boolean) msg.obj;
            if (visible) {
                if (!seekDragging) {
                    hideControls();
                }
            }
        }
    };

    /*
     * ==================================== CLICK EVENTS ===================================
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.player_done_button:
                closePlayer();
                break;

            case R.id.chapter_back:
                player.prevChapter();
                showControls();
                break;

            case R.id.chapter_skip:
                player.nextChapter();
                showControls();
                break;

            case R.id.play_back:
                player.skipBack();
                showControls();
                break;

            case R.id.play_skip:
                player.skipForward();
                showControls();
                break;

            case R.id.player_play_button:
                player.unpausePlayer(false);
                break;

            case R.id.player_pause_button:
                player.pausePlayer(false);
                break;

            case R.id.player_setting_button:
                if (!settingsDialog.isShowing()) {
                    settingsDialog.setTargetFragment(this, 0);
                    settingsDialog.show(getFragmentManager(), null);
                }
                break;

            case R.id.player_overflow:
                if (!overflowDialog.isShowing()) {
                    overflowDialog.setTargetFragment(this, 0);
                    overflowDialog.show(getFragmentManager(), null);
                }
                break;

            case R.id.player_skip_ad_button:
                player.startNextPlayer();
                break;
        }
    }

    /*
     * ===================================== TOUCH EVENTS ==================================
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final int playerState = this.player.getPlayStateValue();

        if (v.getId() == R.id.player_swipe_area) {
            Configuration config = this.application.getResources().getConfiguration();
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                startHideTimers();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                cancelTimers();
            }

            boolean continueHandling = gestureDetector != null ? gestureDetector.onTouchEvent(event) : false;

            if (!continueHandling && event.getAction() == MotionEvent.ACTION_UP) {
                if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (controlsVisible) {
                        if (!seekDragging) {
                            hideControls();
                        }
                    } else {
                        showControls();
                    }
                }
            }
            return this.shareView.onTouch(v, event);
        } else if (v.getId() == R.id.player_seekbar) {
            cancelHideTimer();
        } else if (v.getId() == R.id.player_volumebar) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                cancelHideTimer();
            } else if (action == MotionEvent.ACTION_UP) {
                if (playerState == 6 || playerState == 7) {
                    scheduleControlsHide();
                }
            }
        }

        return false;
    }

    /**
     * Resets the controls and stops the refresh loop before asking the controller to finish, so
     * the views are already inert when the finish callbacks run.
     */
    public void closePlayer() {
        this.resetControls();
        this.updateHandler.removeMessages(1);
        this.player.finishPlayer();
        this.rendererDialog.dismiss();
        this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        this.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Lowers the music stream by one step when it is above 0, shows the bars, and returns true in
     * every case.
     */
    public boolean decreaseVolume() {
        int volume = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        System.out.println(volume);
        if (volume > 0) this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume - 1, 0);
        showControls();
        return true;
    }

    /**
     * Returns whether the stream volume actually changed after a one-step raise; at maximum it
     * makes no change and returns true.
     */
    public boolean increaseVolume() {
        int volume = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (volume < maxVolume) {
            this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume + 1, 0);
            int newVolume = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            showControls();
            return newVolume != volume;
        }
        showControls();
        return true;
    }

    @Override
    public boolean onVolumeUp() {
        return increaseVolume();
    }

    @Override
    public boolean onVolumeDown() {
        return decreaseVolume();
    }

    @Override
    public void onRestartToggle(boolean enabled) {
        player.restartPlayer(enabled);
    }

    @Override
    public void onOverflowCancel() {
        overflowDialog.dismiss();
    }

    @Override
    public void onAddToQueue() {
        int ctrlType = shareView.getCtrlTypeBottom();
        this.playbackMode = 0;
        this.ctrlType = ctrlType;
        closePlayer();
        overflowDialog.dismiss();
    }

    @Override
    public void onRendererSelected() {
        int ctrlType = shareView.getCtrlTypeTop();
        this.playbackMode = 0;
        this.ctrlType = ctrlType;
        closePlayer();
        overflowDialog.dismiss();
    }


    /*
     * ===================================== CALLBACKS ==================================
     */

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // ローテーション時にタイマーを止めて、コントロールを表示
        cancelTimers();
        showControls();
        this.shareView.dismiss();
    }

    /**
     * Fields are set back to null so the next press in startHideTimers creates new Timers.
     */
    private void cancelTimers() {
        if (this.orientationTimer != null) {
            this.orientationTimer.cancel();
            this.orientationTimer = null;
        }

        if (this.swipeTimer != null) {
            this.swipeTimer.cancel();
            this.swipeTimer = null;
        }
    }

    private void showSystemUi() {
        // Posted through runOnUiThread, which runs it at once when the caller is already on the
        // main thread.
        this.activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                MOJMediaPlayerFragment.this.rootLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        });
    }

    /**
     * Both orientations get the immersive layout flags, but only landscape gets the listener that
     * links system-bar changes to the control bars.
     */
    private void applySystemUiMode(Configuration config) {
        this.rootLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        switch (config.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                this.rootLayout.setOnSystemUiVisibilityChangeListener(null);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                this.rootLayout.setOnSystemUiVisibilityChangeListener(this.systemUiListener);
                break;
        }
    }

    /**
     * The checks use exact equality, so a visibility value that combines several flags matches
     * neither branch and changes nothing.
     */
    private View.OnSystemUiVisibilityChangeListener systemUiListener = new View.OnSystemUiVisibilityChangeListener() {

        @Override
        public void onSystemUiVisibilityChange(int visibility) {
            if (visibility == View.SYSTEM_UI_FLAG_FULLSCREEN) {
                hideControls();
            } else if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                showControls();
            }
        }
    };

    private void applyCurrentOrientation() {
        applySystemUiMode(this.application.getResources().getConfiguration());
    }

    /**
     * Builds a transparent, non-zooming WebView that renders the given HTML string with a null
     * base URL. JavaScript, DOM storage and file access are turned off, the named JavaScript
     * interface is removed, and software rendering is used.
     */
    private WebView createWebView(Context context, String message) {
        WebView view = new WebView(context);

        view.setBackgroundColor(0x00000000);
        // JavaScript無効
        view.getSettings().setJavaScriptEnabled(false);
        view.getSettings().setBuiltInZoomControls(false);
        view.getSettings().setSupportZoom(false);

        // ズームコントロールは非表示
        view.getSettings().setDisplayZoomControls(false);

        view.getSettings().setLoadWithOverviewMode(false);
        view.getSettings().setUseWideViewPort(false);

        // LocalStorage無効
        view.getSettings().setDomStorageEnabled(false);

        // ファイルアクセス無効
        view.getSettings().setAllowFileAccess(false);

        view.removeJavascriptInterface("searchBoxJavaBridge_");

        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        view.setWebViewClient(new ContentWebViewClient(getActivity()));

        view.loadDataWithBaseURL(null, message, "text/html", "UTF-8", null);

        return view;
    }

    /**
     * Tests bit 1 of the share view's top control type and bit 2 of its bottom one. For example,
     * top 2 and bottom 3 give 0 and 2, so the result is true. A missing share view gives false.
     */
    private boolean hasCtrlType() {
        if (this.shareView == null) return false;

        int top = this.shareView.getCtrlTypeTop();
        int bottom = this.shareView.getCtrlTypeBottom();

        return (top & 1) != 0 || (bottom & 2) != 0;
    }

    /**
     * Hides the spinner and message shown by updateLoadingState.
     */
    private void hideLoadingIndicator() {
        this.loadingProgress.setVisibility(View.GONE);
        this.progressMessageView.setVisibility(View.GONE);
    }

}
