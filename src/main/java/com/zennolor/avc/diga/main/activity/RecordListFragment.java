/*
 * Runs a three-tab search screen for programs, recordings and channels. The tabs share one list,
 * one message view and one loading overlay, and switchTab moves them into the selected tab's
 * container. Condition dialogs write the chosen values either into pending arrays (optionKeys,
 * optionNames, optionValues, crawlIds) or straight into broadcastType and currentSortKey;
 * applySearchValues copies the pending values into the request fields when a tab is rebuilt.
 * requestSearchPage, searchPrograms and searchScenes run on a BackgroundWorker, append each reply
 * to the list an adapter reads, and post view changes to the UI thread. loadContent registers the
 * download, transaction and renderer listeners and must follow onCreateView; cancelPending undoes
 * it, and a separate crawl walks the application's devices one by one through refreshList,
 * requestCrawl, pollCrawlingProgress and refreshView.
 */
package com.zennolor.avc.diga.main.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.utility.FloatingButton;
import com.zennolor.avc.diga.main.utility.SwipeAndShareView;
import com.zennolor.avc.diga.moj.R;

import app.device2.DeviceRecord;
import app.dlc.ContentRecord;
import app.dlc.DownloadTaskHandler;
import app.epg.model.CategoryInfo;
import app.epg.model.OptionList;
import app.epg.model.SceneInfo;
import app.epg.model.ScheduleEntry;
import app.epg.model.TrackSet;
import app.parse.ConnectionState;
import app.parse.MediaItem;
import app.remote.BaseApiRequest;
import app.remote.DigaApiClient;
import app.remote.ProgramSearchRequest;
import app.remote.RecordListRequest;
import app.remote.StatusMonitor;
import app.ui.AppUtils;
import app.ui.BackgroundWorker;
import app.ui.LoadingDialog;
import app.ui.MessageDialog;
import app.ui.TabView;
import app.ui.WebDialogBuilder;
import dmr.control.DmrController;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment that lists recordings and runs program and scene searches through searchService. Search
 * callbacks may arrive off the main thread, so every view change is posted with runOnUiThread.
 *
 * Fragment for the recording list: search-condition pickers, a quality chooser dialog and a
 * sequential crawl over entries. It also receives its own view clicks.
 *
 * Fragment with three tabs (program, rec, channel) that share one search box, one result list, a
 * search panel toggle and floating buttons. All UI wiring is done in onCreateView.
 *
 * Hosts the recording list and scene-search list, and switches per-row download controls by the
 * row's download state.
 */
public class RecordListFragment extends Fragment implements View.OnClickListener {

    /** 録画リスト画面のリスナ */
    public interface RecordActionListener {

        /**
         * Called by swipeActionListener when the swipe panel reports action 1. tranId is the
         * MediaItem's tranId converted with Integer.valueOf, and item is a ConnectionState built
         * from the MediaItem's string form; item2 is that MediaItem itself.
         */
        void onRecordAction(final int tab_no, final int tranId, final int result, final ConnectionState item, final MediaItem item2);

        /**
         * Called when a scene row, or a rec or channel row that has metadata, is tapped. position
         * is the value findMediaIndex returns for the row's recorder, and that value is 0 when the
         * recorder can take out neither audio nor video.
         */
        void onItemSelected(final MediaItem item, final ConnectionState item2, final int position);

        /**
         * Despite its name, this receives a page location: the program row's detailUrl or the rec
         * row's recordPath. Every caller shown skips the call when that value is null or empty.
         */
        void onShowError(final String errMsg);

        /**
         * Called by hideNotice after the return-to-previous-screen bar has been hidden.
         */
        void onFinish();

        /**
         * Called when the text of the error status bar is tapped.
         */
        void onDismiss();

        /**
         * Called when the return image is tapped. busy is set first, so the next search-box text
         * change does not start a search.
         */
        void onReturnScreenClick();

        /**
         * Called by the renderer control button with currentKey, the key passed to loadContent;
         * the key is null after cancelPending.
         */
        void onStatusChanged(String text);

        /**
         * Called by the error bar's close button with the bar's tag, which is the transaction id
         * stored by the transaction listener or by loadContent.
         */
        void onMessage(final String errMsg);

        /**
         * Called by the update icon when loadContent was given isRoot false; a root fragment runs
         * its own crawl instead.
         */
        void onUpdateRequested();
    }

    /**
     * Wraps one TrackSet returned by fetchTrackSets. loadDeviceList uses its title both to look up
     * the recorder's friendly name and as the value sent with the search.
     */
    private class DeviceEntry {
        TrackSet deviceInfo;
    }

    /**
     * 録画リスト項目
     *
     * One row of the program result list. The field names do not match what the search callback
     * stores in them: selected holds the audio flag, and cancelled holds the video flag.
     * downloadProgress holds the state code and downloadProgress2 holds the bar position used in
     * state 2.
     */
    class RecordItem {
        /**
         * Status message copied from the download task. The error icon's dialog appends it after
         * the fixed error text.
         */
        String statusText;      //!< ステータステキスト
        boolean selected;
        boolean cancelled;
        int downloadProgress;        //!< 転送の状態
        int downloadProgress2;
        /**
         * Set by transaction updates. On the rec tab a set flag shows the error-detect icon in
         * place of the unviewed thumbnail.
         */
        boolean failed;        //!< 処理に失敗したかどうか
        /**
         * 0 means no task is linked. The progress bar's click cancels only a non-zero id, and
         * onTaskUpdated matches incoming task ids against this value.
         */
        int position;           //!< 転送タスクの識別番号
        /**
         * The search reply entry. Its fields feed the row texts, the device lookup by programId
         * and the download lookups by metadata.
         */
        ScheduleEntry item;
        /**
         * Start date and duration line built in searchPrograms and shown in the row's extra-info
         * text.
         */
        String title;
        boolean checked;

        /**
         * Created only by searchPrograms, one per reply entry. All flags start false and both
         * progress values start at 0, which updateDownloadState draws as a plain enabled download
         * button.
         */
        private RecordItem() {
            selected = false;// 当初は未選択状態
            cancelled = false;
            downloadProgress = 0;
            downloadProgress2 = 0;
            failed = false;
            checked = false;

        }
    }

    private final String keyPrefix = "status";
    private final String errorCodeKey = "error_code";
    private final String errorMsgKey = "error_msg";
    private final String stateKeyFour = "tranId";
    private final String channelTag = "job";
    private final String recordKey = "record";
    private final String resultKey = "result";
    /**
     * A TransactionRecord result other than this value is shown in the error bar and marks the
     * matching pending rows as failed.
     */
    private final String okValue = "OK";
    private final String crawlTag = "NG";

    private final String code090 = "090";
    private final String ownerTag = "progress";
    private final String zeroPercent = "0%";
    private final String fragmentTag = "100%";

    private final int columnCount = 0;
    private final int downloadTab = 1;
    private final int itemTotal = 2;
    /**
     * Cleared by the cancel paths of the delete, edit-title and quality dialogs, and cancelled in
     * cancelPending.
     */
    private AlertDialog dialog = null;
    /**
     * Holds the delete, edit-title or quality dialog built last. editTitle opens a new quality
     * chooser only while this is null or not showing, and the edit-title watcher reads its OK
     * button.
     */
    private AlertDialog actionDialog = null;
    private AlertDialog dialog3 = null;
    /**
     * Inserted as the href of the anchor in the premium-only message that scene rows show to
     * non-premium users.
     */
    private String baseUrl = "https://tv-guide.example";

    private final String defaultValue = "0";

    private MOJApplication application = null;
    private DmrController dmrController = null;
    private DigaApiClient remoteApi = null;
    private DownloadTaskHandler downloadTaskHandler = null;
    private StatusMonitor transactionMonitor = null;

    /**
     * Toggle between scene search and program search. It is gone on the program tab, shown on the
     * other two tabs, and hidden while the list is scrolled to its end.
     */
    private FloatingButton floatingButton = null;
    /**
     * Renderer control button. The DmrController id listener shows it for a non-zero id and hides
     * it for 0.
     */
    private FloatingButton floatingButtonMain;
    /**
     * Debounce timer for search-box edits. Each edit cancels the previous timer and schedules a
     * new search REFRESH_INTERVAL later, and the search button cancels it before searching at
     * once.
     */
    private Timer refreshTimer = null;

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the fragment. The debounce TimerTask uses it to get off the timer thread before
     * touching views.
     */
    private Handler uiHandler = new Handler();

    /**
     * Request object of the search in flight. switchTab cancels it before starting another search,
     * and cancelPending stops it.
     */
    private BaseApiRequest pageInfo = null;
    /**
     * Runs the search calls off the calling thread. switchTab drops its queued tasks and replaces
     * it, and the scroll handler creates one when it is null.
     */
    private BackgroundWorker worker = null;
    private BackgroundWorker searchWorker = null;
    /**
     * Loading overlay shown while a tab's first page loads. It is the same view as loadingLayout.
     */
    private FrameLayout emptyContainer = null;
    /**
     * Single list shared by all three tabs. switchTab swaps its adapter and moves its
     * SwipeRefreshLayout parent between the tab containers.
     */
    private ListView resultList = null;
    /**
     * Shows the input prompt, the no-result text or the not-registered notice in place of the
     * list.
     */
    private TextView messageView = null;
    private SwipeRefreshLayout swipeRefresh = null;
    /**
     * Adapter of the rec and channel tabs outside scene mode; it reads downloadItems.
     */
    private RecordListAdapter2 downloadAdapter = null;
    /**
     * Adapter of the program tab; it reads programItems.
     */
    private RecordListAdapter categoryAdapter = null;
    /**
     * Adapter of scene results on the rec and channel tabs; it reads sceneList.
     */
    private SceneSearchAdapter channelListAdapter = null;
    private final int pageSize = 50;
    /**
     * Rows of the program tab. requestSearchPage appends them page by page, and switchTab clears
     * them.
     */
    private ArrayList<CategoryInfo> programItems = new ArrayList<CategoryInfo>();
    /**
     * Rows of the rec and channel tabs. searchPrograms appends them, and switchTab clears them.
     */
    private ArrayList<RecordItem> downloadItems = new ArrayList<RecordItem>();
    /**
     * Recorders available for scene search, filled asynchronously by loadTrackSets. It is created
     * in onCreateView, so it is null before then.
     */
    private ArrayList<DeviceEntry> sceneItems = null;
    /**
     * Scene search results. searchScenes appends them, and switchTab clears them.
     */
    private ArrayList<SceneInfo> sceneList = new ArrayList<SceneInfo>();
    /**
     * First copy-once confirmation dialog. While it is set, confirmAndDownload returns without
     * opening another.
     */
    private MessageDialog adapterA = null;
    /**
     * Second confirmation dialog, opened only after the first is confirmed. Its confirm runs the
     * download callback.
     */
    private MessageDialog adapterB = null;
    /**
     * Weak references to rows that have a live download task. searchPrograms registers them so
     * onTaskUpdated can find a row by task id without keeping the row alive.
     */
    private ArrayList<WeakReference<RecordItem>> itemRefs = new ArrayList<WeakReference<RecordItem>>();
    /**
     * Row last opened from the rec tab, held weakly. updateRecordStatus tries it before scanning
     * the whole adapter.
     */
    private WeakReference<RecordItem> itemRef = new WeakReference<RecordItem>(null);
    /**
     * Chosen row for each of the seven program condition buttons on the rec tab. showSearchDialog
     * preselects from it in mode 1, and resetSearchConditions zeroes it.
     */
    private int[] primarySearchSelections = {0, 0, 0, 0, 0, 0, 0};
    private int[] secondarySearchSelections = {0, 0, 0, 0, 0, 0, 0};
    /**
     * Chosen row for each of the five scene condition buttons on the rec tab.
     * showSearchOptionDialog uses it when its n is 1; secondaryOptionSelections serves the other
     * tabs.
     */
    private int[] primaryOptionSelections = {0, 0, 0, 0, 0};
    /**
     * The same five scene slots for the channel tab.
     */
    private int[] secondaryOptionSelections = {0, 0, 0, 0, 0};
    /**
     * Chosen rows of the program tab's two buttons: slot 0 is broadcast type and slot 1 is genre.
     */
    private int[] conditionSelections = {0, 0};
    /**
     * Fragment root stored by onCreateView. showSearchPanel does nothing until it is set.
     */
    private View anchorView = null;
    /**
     * First argument of startProgramSearch. switchTab sets RecordListRequest.FLAG_OFF for the rec
     * tab and FLAG_ON for the channel tab before each search.
     */
    private String channelName = RecordListRequest.DEFAULT_CHANNEL_NAME;
    private final int maxRetryCount = 300;
    /**
     * First visible list position, written by updateFooterVisibility while it decides where the
     * footer goes.
     */
    private int currentPosition = 0;

    /**
     * Pending program-search values for the rec tab, written by showSearchDialog in mode 1.
     * applySearchValues(1) copies them into the search fields outside scene mode, and
     * updateConditionValues sets slots 6 and 7.
     */
    private  String[] optionKeys = {RecordListRequest.AUTORESERVE_NO, RecordListRequest.DEFAULT_CHANNEL_TYPE,
            RecordListRequest.DEFAULT_PLAY, RecordListRequest.DEFAULT_EMPTY, RecordListRequest.DEFAULT_AUTORESERVE,
            RecordListRequest.DEFAULT_GENRE, RecordListRequest.SORT_KEY_DATE, RecordListRequest.SORT_ORDER_DESC};

    /**
     * The same eight pending slots for the channel tab. showSearchDialog writes them in every mode
     * other than 1, and applySearchValues(2) copies them.
     */
    private  String[] optionNames = {RecordListRequest.AUTORESERVE_NO, RecordListRequest.DEFAULT_CHANNEL_TYPE,
            RecordListRequest.DEFAULT_PLAY, RecordListRequest.DEFAULT_EMPTY, RecordListRequest.DEFAULT_AUTORESERVE,
            RecordListRequest.DEFAULT_GENRE, RecordListRequest.SORT_KEY_DATE, RecordListRequest.SORT_ORDER_DESC};
    /**
     * Pending scene-search values for the rec tab in scene mode, in the order channelCode,
     * sceneSecondKey, sceneThirdKey, sceneEnd, endDate.
     */
    private  String[] optionValues = {"0", "1", "", "", ""};
    /**
     * The same five scene slots for the channel tab, written by showSearchOptionDialog when n is
     * not 1.
     */
    private String[] crawlIds = {"0", "1", "", "", ""};
    private String[] searchKeys;
    private String[] searchValues;
    /**
     * List footer that holds the program_loading spinner, the footer image and corporation_view.
     * It is inflated in onCreateView and added to the list at most once by switchTab.
     */
    private LinearLayout loadingFooter = null;
    /**
     * Fixed footer below the list. updateFooterVisibility shows it when the rows do not reach the
     * bottom of the list, and hides it otherwise.
     */
    private LinearLayout footerLayout = null;
    /**
     * Error status bar. Its tag holds the id of the transaction whose failure it shows, and
     * onTransactionDone compares against that id.
     */
    private RelativeLayout bottomPanel;
    private RelativeLayout panelLayout = null;
    /**
     * Search select icon. It opens or closes searchConditionLayout and changes its own image to
     * match.
     */
    private ImageView prevIcon = null;
    private ImageView thumbnailView = null;
    private TableLayout conditionTableA;
    private TableLayout conditionTableB;
    private TableLayout conditionTableC;
    private TableLayout conditionTableD;
    private TableLayout conditionTableE;
    private RelativeLayout searchBoxLayout;
    private RelativeLayout searchConditionLayout;
    /**
     * Crawl progress bar holding the device message and the percentage text.
     */
    private RelativeLayout crawlingLayout;
    // Container layout in each tab (with conditionLayout)
    private RelativeLayout recTabLayout;
    /**
     * Program tab container; switchTab moves the shared views into it for tab 0.
     */
    private RelativeLayout firstPanel;
    /**
     * Return-to-previous-screen bar, shown when loadContent is given a non-empty category.
     */
    private RelativeLayout footerRoot;

    private TabHost tabHost;
    private TabWidget tabWidget;
    /**
     * Shared search box. Its text becomes cachedProgramQuery on the program tab, keyword in scene
     * mode, and keywordType otherwise.
     */
    private EditText searchEdit;

    private Button searchButton = null;

    /**
     * Labels of the 4x2 rec and channel condition table built by addTypeRowsA. Row r, column c
     * pairs with conditionValueRes[r][c] and buttonIdsA[r][c].
     */
    private final int[][] conditionLabelRes = {
            {com.zennolor.avc.diga.moj.R.string.search_type, com.zennolor.avc.diga.moj.R.string.broadcast_type},
            {com.zennolor.avc.diga.moj.R.string.view_unview, com.zennolor.avc.diga.moj.R.string.search_device},
            {com.zennolor.avc.diga.moj.R.string.auto_reservation, com.zennolor.avc.diga.moj.R.string.genre},
            {com.zennolor.avc.diga.moj.R.string.search_order, com.zennolor.avc.diga.moj.R.string.search_none}
    };
    /**
     * Initial button texts of that table. A cell whose text resolves to search_none keeps its
     * button invisible.
     */
    private final int[][] conditionValueRes = {
            {com.zennolor.avc.diga.moj.R.string.program_name, com.zennolor.avc.diga.moj.R.string.all},
            {com.zennolor.avc.diga.moj.R.string.all, com.zennolor.avc.diga.moj.R.string.all},
            {com.zennolor.avc.diga.moj.R.string.all, com.zennolor.avc.diga.moj.R.string.all},
            {com.zennolor.avc.diga.moj.R.string.date_desc, com.zennolor.avc.diga.moj.R.string.search_none}};
    /**
     * Ids given to the table's buttons, numbered row by row. Row 1, column 1 becomes button_4,
     * which showSearchDialog treats as the recorder choice.
     */
    private final int[][] buttonIdsA = {
            {com.zennolor.avc.diga.moj.R.id.reclist_search_conditions_button_1, com.zennolor.avc.diga.moj.R.id.reclist_search_conditions_button_2},
            {com.zennolor.avc.diga.moj.R.id.reclist_search_conditions_button_3, com.zennolor.avc.diga.moj.R.id.reclist_search_conditions_button_4},
            {com.zennolor.avc.diga.moj.R.id.reclist_search_conditions_button_5, com.zennolor.avc.diga.moj.R.id.reclist_search_conditions_button_6},
            {com.zennolor.avc.diga.moj.R.id.reclist_search_conditions_button_7, com.zennolor.avc.diga.moj.R.id.reclist_search_conditions_button_8}
    };

    /**
     * Labels of the program tab's single condition row, built by addConditionRows.
     */
    private final int[][] broadcastTypeRes = {
            {com.zennolor.avc.diga.moj.R.string.broadcast_type, com.zennolor.avc.diga.moj.R.string.genre}};
    private final int[][] allValueRes = {
            {com.zennolor.avc.diga.moj.R.string.all, com.zennolor.avc.diga.moj.R.string.all}};
    /**
     * Ids of that row's two buttons. showSearchConditionDialog maps button_1 to broadcast type and
     * button_2 to genre.
     */
    private final int[][] buttonIdsB = {
            {com.zennolor.avc.diga.moj.R.id.reclist_search_conditions_button_1, com.zennolor.avc.diga.moj.R.id.reclist_search_conditions_button_2}
    };

    /**
     * Scene condition table for addTypeRowsB. This table supplies each button's text and marks the
     * empty cell with search_none, while programPeriodRes supplies the label beside each button.
     */
    private final int[][] searchTargetRes = {
            {com.zennolor.avc.diga.moj.R.string.search_target, com.zennolor.avc.diga.moj.R.string.search_period},
            {com.zennolor.avc.diga.moj.R.string.search_device, com.zennolor.avc.diga.moj.R.string.search_type},
            {com.zennolor.avc.diga.moj.R.string.genre, com.zennolor.avc.diga.moj.R.string.search_none}};

    /**
     * Labels beside the scene condition buttons, indexed like searchTargetRes and buttonIdsC.
     */
    private final int[][] programPeriodRes = {
            {com.zennolor.avc.diga.moj.R.string.program, com.zennolor.avc.diga.moj.R.string.oneweek},
            {com.zennolor.avc.diga.moj.R.string.all, com.zennolor.avc.diga.moj.R.string.all},
            {com.zennolor.avc.diga.moj.R.string.all, com.zennolor.avc.diga.moj.R.string.search_none}};
    /**
     * Ids of the 3x2 scene condition buttons, numbered row by row; showSearchOptionDialog switches
     * on them.
     */
    private final int[][] buttonIdsC = {
            {com.zennolor.avc.diga.moj.R.id.reclist_search_conditions_button_1, com.zennolor.avc.diga.moj.R.id.reclist_search_conditions_button_2},
            {com.zennolor.avc.diga.moj.R.id.reclist_search_conditions_button_3, com.zennolor.avc.diga.moj.R.id.reclist_search_conditions_button_4},
            {com.zennolor.avc.diga.moj.R.id.reclist_search_conditions_button_5, com.zennolor.avc.diga.moj.R.id.reclist_search_conditions_button_6}
    };
    /**
     * Recorder chosen for the program search. On the channel tab, any value other than
     * DEFAULT_EMPTY must name a recorder with subtitle support, or switchTab shows the
     * not-selected notice.
     */
    private String channelKey = RecordListRequest.DEFAULT_EMPTY;
    /**
     * Recorder chosen for the scene search. An empty value skips the recorder check on the channel
     * tab.
     */
    private String sceneThirdKey = "";
    /**
     * Scene search text. While it is empty, scene mode shows the input prompt instead of
     * searching.
     */
    private String keyword = "";
    /**
     * Program search text for the rec and channel tabs. The search box, the search button and the
     * debounce timer write the typed text here.
     */
    private String keywordType = RecordListRequest.DEFAULT_TITLE;
    /**
     * applySearchValues refreshes the program-search fields from the pending slots in this order:
     * firstSearchKey from slot 0, periodType 1, orderType 2, channelKey 3, channelType 4,
     * genreType 5, dateFilter 6 and durationType 7.
     */
    private String firstSearchKey = RecordListRequest.AUTORESERVE_NO;
    private String periodType = RecordListRequest.DEFAULT_CHANNEL_TYPE;
    private String channelType = RecordListRequest.DEFAULT_AUTORESERVE;
	// Param for searching request
    private String genreType = RecordListRequest.DEFAULT_GENRE;
    /**
     * Genre argument of the scene search.
     */
    private String genreCode = "0";
    /**
     * applySearchValues copies slot 0 of optionValues or crawlIds here. The posted scene search
     * then overwrites it with "0" on the rec tab or "1" on the channel tab, so the tab decides the
     * final value.
     */
    private String channelCode  = "0";
    private String orderType = RecordListRequest.DEFAULT_PLAY;
    private String dateFilter = RecordListRequest.SORT_KEY_DATE;
    private String durationType = RecordListRequest.SORT_ORDER_DESC;
    /**
     * Slot 1 of the scene values, passed to the scene search.
     */
    private String sceneSecondKey = "1";
    private String sceneEnd = "";
    private String endDate = "";
    /**
     * Program tab search text. While it equals ProgramSearchRequest.emptyValue, the tab shows its
     * input prompt instead of searching.
     */
    private String cachedProgramQuery = ProgramSearchRequest.defaultTitle;
    /**
     * Broadcast type chosen on the program tab. The rec and channel program search also receives
     * it.
     */
    private String broadcastType = ProgramSearchRequest.defaultChType;
    /**
     * Genre chosen on the program tab, sent as the last condition of requestSearchPage.
     */
    private String currentSortKey = ProgramSearchRequest.defaultGenre;
    private String programSearchText;
    /**
     * Set by loadContent and cleared by cancelPending. Search callbacks, the condition dialogs,
     * the error dialog and refreshView do nothing while it is false.
     */
    private boolean active = false;                //!< Fragmentが生きているかどうか
    /**
     * Scene mode flag, changed together with isKeywordSearch by setKeywordSearch. It selects the
     * scene condition tables, the scene value arrays in applySearchValues, and the scene adapter
     * on a configuration change.
     */
    private boolean isCompact = false;
    private RecordActionListener listener = null;
    private SwipeAndShareView swipeShareView = null;
    /**
     * Set when a row's long press opens the swipe panel. While it is set, the list's touch
     * listener consumes touches, and the first up, cancel or outside event clears it.
     */
    private boolean loading = false;
    /**
     * One-shot flag that makes the search-box watcher ignore the next text change. It is set
     * before loadContent fills in the text and when the return image is tapped.
     */
    private boolean busy = false;
    /**
     * Set by onPause. A later loadContent with force then keeps the current tab instead of
     * selecting the requested one, and clears this flag.
     */
    private boolean isPaused = false;
    /**
     * isRoot from loadContent. It decides whether the update icon crawls here or asks the
     * listener.
     */
    private boolean enabled = true;
    private int deviceIndex = 0;
    /**
     * Passed to the activity's showMenu when the menu icon is tapped.
     */
    private ConnectionState connection = null;
    private int loadOffset = 0;
    /**
     * Last visible list position, a scratch value of updateFooterVisibility.
     */
    private int lastTabIndex = 0;
    /**
     * Total row count reported by the last search reply. The scroll handler keeps paging while
     * loadedCountOf is below it.
     */
    private int pageCount = 0;

    private float bodyTextSize = 14.0f;
    /**
     * Static, so every instance shares it. showCrawlingProgress sets it when it shows an error
     * text; it is cleared when a device crawl starts, when progress arrives, and by a forced
     * loadContent. While set, the next crawl step waits 3000 ms and endCrawling leaves the crawl
     * bar visible.
     */
    private static boolean clickEnabled = false;
    /**
     * Tab title size in dip.
     */
    private float titleTextSize = 15.0f;

    /**
     * Update icon. It is disabled while a crawl runs and re-enabled by endCrawling.
     */
    private ImageView crawlIcon = null;
    private ImageView leftArrow = null;
    /**
     * Adapter row count without the footer, a scratch value of updateFooterVisibility.
     */
    private int deviceIndex2 = 0;
    /**
     * Index of the next device to crawl. 0 means no crawl is running, and the update icon starts a
     * crawl only then.
     */
    private int crawlPage = 0;
    /**
     * Weak references to rows waiting for a transaction result, matched by imageUrl against the
     * transaction id. Both writers synchronize on the list itself.
     */
    ArrayList<WeakReference<RecordItem>> pendingItemRefs = new ArrayList<WeakReference<RecordItem>>();

    /**
     * The byte-length check requires fewer bytes than this, so at most 510 bytes are allowed.
     */
    private static int maxByteLength = 511;
    private int sjisCharCount = 0;      // 直近のSJIS検査で数えた文字数
    /**
     * Time of the last accepted tap. isClickAllowed ignores taps within 500 ms of it.
     */
    private long lastUpdateTime = 0;
    private DigaApiClient.SearchResultListener searchResultListener = null;
    private DigaApiClient.RecordListListener recordListListener = null;
    /**
     * Registered in loadContent and removed in cancelPending.
     */
    private DmrController.IdListener pendingRequest = new DmrController.IdListener() {
        @Override
        public void onIdChanged(int id) {
            if (id != 0) {
                getFloatingButtonMain(RecordListFragment.this).setVisibility(View.VISIBLE);
            } else {
                getFloatingButtonMain(RecordListFragment.this).setVisibility(View.GONE);
            }
        }
    };
    /**
     * Registered on the swipe panel. Only events of type 0 that carry a MediaItem do anything.
     */
    private SwipeAndShareView.EventListener swipeActionListener = new SwipeAndShareView.EventListener() {
        @Override
        public void onShow() {
        }

        @Override
        public void onSelect(int type, int action, Object data) {
            if (type != 0) {
                return;
            }
            // data must be a MediaItem or null; null is ignored.
            final MediaItem media = (MediaItem) data;
            if (media == null) {
                return;
            }
            final ConnectionState content = new ConnectionState(media.toString());
            // Action 1 goes to the listener, action 2 adds the item to watch later, and any other
            // action does nothing.
            if (action == 1) {
                // tab_no receives type, which is always 0 here. The ConnectionState built above is
                // used only on this path.
                getListener(RecordListFragment.this).onRecordAction(type, Integer.valueOf(media.tranId), action, content, media);
            } else if (action == 2) {
                addToWatchLater(RecordListFragment.this, media);
            }
        }

        @Override
        public void onHide() {
        }
    };
    /**
     * Receives download task changes. It finds the row whose position equals the task id among
     * itemRefs, stores the new values and redraws that row in place.
     */
    private DownloadTaskHandler.TaskListener dialogListener = new DownloadTaskHandler.TaskListener() {
        @Override
        public void onTaskUpdated(final int id, MediaItem media, final int state, final int progress, final String status) {
            for (int idx = 0; idx < getItemRefs(RecordListFragment.this).size(); ++idx) {
                try {
                    // A cleared reference yields null and is skipped. Any exception inside one
                    // iteration is swallowed, and the scan moves on.
                    RecordItem holder = (RecordItem) ((WeakReference) getItemRefs(RecordListFragment.this).get(idx)).get();

                    if (holder != null && holder.position == id) {
                        holder.downloadProgress = state;
                        holder.downloadProgress2 = progress;
                        holder.statusText = status;
                        // The new state, progress and status are stored first either way. States
                        // 3, 6 and 4 then drop the holder through removePendingItem before the row is
                        // redrawn.
                        if (state == 3 || state == 6 || state == 4) {

                            removePendingItem(RecordListFragment.this, holder);
                        }
                        // getView sets each row's tag to its RecordItem, so findViewWithTag finds
                        // the row only while it is on screen. Passing that view back as
                        // convertView redraws just that row, without notifyDataSetChanged.
                        final int relativePosition = downloadAdapterOf(RecordListFragment.this).getPosition(holder);
                        final View view = getResultList(RecordListFragment.this).findViewWithTag(holder);
                        if (view != null) {

                            downloadAdapterOf(RecordListFragment.this).getView(relativePosition, view, getResultList(RecordListFragment.this));
                        }
                        // Stops after the first row that has this task id.
                        return;
                    }
                } catch (Exception e) {
                }
            }
        }
    };
    /**
     * Receives transaction updates. It shows the first failure in the error bar and settles each
     * pending row whose transaction id appears in the batch.
     */
    private StatusMonitor.TransactionListener transactionUpdateListener = new StatusMonitor.TransactionListener() {
        @Override
        public void onTransactionsUpdated(ArrayList<StatusMonitor.TransactionRecord> records) {

                // The same lock that searchPrograms takes when it adds to pendingItemRefs.
                synchronized (pendingItemRefs) {
                    // Only the first non-OK record of a batch writes its text and id to the bar;
                    // later failures only make sure the bar is shown.
                    boolean visible = false;
                    for (int i = 0; i < records.size(); ++i) {
                        final StatusMonitor.TransactionRecord transactionItem = records.get(i);
                        // Records with oldFlag set are skipped entirely.
                        if (transactionItem.oldFlag == false) {
                            if (transactionItem.result.equals(okValue) == false) {
                                if (visible == false) {
                                    final TextView tv = (TextView) getBottomPanel(RecordListFragment.this).findViewById(com.zennolor.avc.diga.moj.R.id.error_text);
                                    tv.setText(transactionItem.result);
                                    getBottomPanel(RecordListFragment.this).setTag(transactionItem.id);//TransactionIDを格納
                                    visible = true;
                                }
                                if (getBottomPanel(RecordListFragment.this).isShown() == false) {
                                    showWithAnimation(RecordListFragment.this, getBottomPanel(RecordListFragment.this));
                                }
                            }

                            // A row matches when its imageUrl equals the record's id.
                            for (int idx = 0; idx < pendingItemRefs.size(); ++idx) {
                                try {
                                    RecordItem holder = pendingItemRefs.get(idx).get();

                                    if (holder != null && holder.item.imageUrl.equals(transactionItem.id) == true) {
                                        // For job "031", a non-OK result marks the row failed.
                                        // Either way, imageUrl and extraText are cleared and the
                                        // row title becomes the record's title, and the row is
                                        // redrawn if it is on screen.
                                        if (transactionItem.job.equals("031")) {
                                            if (transactionItem.result.equals(okValue) == false) {
                                                holder.failed = true;
                                            }
                                            holder.item.imageUrl = "";
                                            holder.item.extraText = "";
                                            holder.item.startTimeText = transactionItem.title;

                                            final int relativePosition = downloadAdapterOf(RecordListFragment.this).getPosition(holder);
                                            final View view = getResultList(RecordListFragment.this).findViewWithTag(holder);
                                            if (view != null) {
                                                downloadAdapterOf(RecordListFragment.this).getView(relativePosition, view, getResultList(RecordListFragment.this));
                                            }
                                        } else if (transactionItem.job.equals("030")) {
                                            // For job "030", only a non-OK result changes the row:
                                            // it is marked failed, its two fields are cleared, and
                                            // it is redrawn.
                                            if (transactionItem.result.equals(okValue) == false) {
                                                holder.failed = true;
                                                holder.item.imageUrl = "";
                                                holder.item.extraText = "";
                                                final int relativePosition = downloadAdapterOf(RecordListFragment.this).getPosition(holder);
                                                final View frag = getResultList(RecordListFragment.this).findViewWithTag(holder);

                                                if (frag != null) {
                                                    downloadAdapterOf(RecordListFragment.this).getView(relativePosition, frag, getResultList(RecordListFragment.this));
                                                }
                                            }
                                        }
                                        // A matched row leaves the pending list whatever its job.
                                        // The loop breaks because removal shifts the later
                                        // indices, so one record settles at most one row.
                                        pendingItemRefs.remove(idx);
                                        break;
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                }
            }

        // Hides the error bar only when the bar is showing the transaction that just finished.
        @Override
        public void onTransactionDone(String id) {
            if (getBottomPanel(RecordListFragment.this).isShown()) {
                try {
                    // A tag that is not a String throws ClassCastException, which is swallowed.
                    String prevTransactionId = (String) getBottomPanel(RecordListFragment.this).getTag();
                    if (prevTransactionId != null && prevTransactionId.equals(id) == true) {
                        hideWithAnimation(RecordListFragment.this, getBottomPanel(RecordListFragment.this));
                    }
                } catch (Exception e) {
                }
            }
        }

        /**
         * 状態アップデート通知
         */
        @Override
        public void onRefresh() {

            return;
        }
    };

	private RelativeLayout bottomLayout;
	/**
	 * Values paired with defaultKeys; the chosen index picks the value stored into the pending
	 * arrays.
	 */
	private String[] defaultValues;
	/**
	 * Scene condition table used in scene mode for the channel tab.
	 */
	private TableLayout recordTable;
	/**
	 * Condition table of the channel tab outside scene mode.
	 */
	private TableLayout channelSearchCondition;
	/**
	 * Scene condition table of the rec tab.
	 */
	private TableLayout sceneRecSearchCondition;
	/**
	 * Key from loadContent, forwarded by the renderer control button; cancelPending clears it.
	 */
	private String currentKey;
	/**
	 * Single-row condition table of the program tab.
	 */
	private TableLayout conditionTable;
	/**
	 * Client for every server request made here: searches, track sets, watch later and the crawl.
	 */
	private DigaApiClient searchService = null;
	/**
	 * Download task store, queried for the existing records and tasks of each row.
	 */
	private DownloadTaskHandler downloadManager = null;
	/**
	 * Scene mode flag. In this mode the rec and channel tabs run searchScenes with the keyword
	 * instead of the paged program search, and the scroll handler stops paging.
	 */
	private boolean isKeywordSearch = false;
	private String sortKey;
	private int loadingPageId;
	private BaseApiRequest.ResponseListener responseListener;
	/**
	 * The error dialog being shown. showErrorDialog drops new messages while it is set, and the
	 * dialog's OK button clears it.
	 */
	private AlertDialog errorDialog;
    private RelativeLayout buttonLayout;
    /**
     * Channel tab container.
     */
    private RelativeLayout conditionLayout;
    /**
     * StatusMonitor that reports transactions. loadContent registers the transaction listener on
     * it and reads its last result.
     */
    private StatusMonitor playbackController = null;
    private ImageView nextArrow;
    private int currentPage;
    private RecordListAdapter2 recordAdapter;
    private int sceneLoadOffset;
    private DownloadTaskHandler.TaskListener downloadListener;
    /**
     * Labels of the condition dialog being built. The dialog's click handlers read this field when
     * clicked, so each new dialog replaces what the previous one read.
     */
    private String[] defaultKeys;
    private int[][] cellIds;
    private int[][] buttonIds;
    private int[][] iconIds;
    private int[][] textIds;
    private int selectedRow;
    private int[] tableButtonIds;
    /**
     * DmrController whose id listener drives the renderer control button.
     */
    private DmrController dataManager = null;
    private DigaApiClient.StatusCallback callbackA;
    private DigaApiClient.RecordCallback callbackB;
    private BaseApiRequest dataProviderB;
    /**
     * Crawl request from requestCrawl, cancelled in onStop.
     */
    private BaseApiRequest cachedPage;

    private FrameLayout contentFrame;

    private ImageView nextIcon;


    private StatusMonitor.TransactionListener transactionListener;
    private String[] deviceNames;
    private String[] deviceIds;

    private RelativeLayout categoryTabLayout;
    private RelativeLayout searchTabLayout;
    /**
     * Progress polling request of the crawl.
     */
    private BaseApiRequest crawlStatusRequest;
    private DigaApiClient.RecordingCallback crawlCallback;
    private String targetText;
    private FloatingButton listFloatingButton;
    private FrameLayout frameLayout;
    /**
     * Cancelled and cleared by cancelPending.
     */
    private AlertDialog waitDialog;
    private int[][] iconResTable, textResTable, valueTable;

    /**
     * Tab indexes in TabHost order: program, rec, channel.
     */
    private static final int PGM = 0;
    private static final int REC = 1;
    private static final int CHANNEL = 2;
    /**
     * Milliseconds the search waits after the last search-box edit.
     */
    private static final int REFRESH_INTERVAL = 2000;
    private TableLayout recSearchCondition;
    private int currentIndex;
    /**
     * Loading overlay view, also referenced as emptyContainer.
     */
    private FrameLayout loadingLayout;
    private String searchKeyword;
    private int listPosition;

    private DigaApiClient.StatusCallback statusCallback;
    private DigaApiClient.RecordCallback recordCallback;
    private TableLayout firstTableLayout;
    private TableLayout secondTableLayout;
    private String currentId;
    private TableLayout thirdTableLayout;
    private RelativeLayout secondPanel;
    private DigaApiClient apiClient = null;
    private boolean isBusy = false;
    private String selectedKey;
    private DigaApiClient.ResultListener resultListener;
    private StatusMonitor statusMonitor = null;
    private boolean isEditMode = false;
    private boolean isFirstResume = true;
    private boolean isRefreshing = false;
    private boolean isDialogShowing = false;
    private ConnectionState connectionState = null;

    private SwipeAndShareView.EventListener shareListener;
    private BaseApiRequest apiRequest;

    /**
     * Static accessors like this one are how the anonymous and inner classes below reach this
     * fragment's fields and methods; each reads or writes the field as it is.
     */
    static RecordListAdapter getCategoryAdapter(RecordListFragment fragment) {
        return fragment.categoryAdapter;
    }

    static void setSceneThirdKey(RecordListFragment fragment, String value) {
        fragment.sceneThirdKey = value;
    }

    /**
     * MS932でのバイト長が上限未満か
     */
    private boolean isWithinByteLimit(String text) {
        // Returns true when the MS932 encoding of text is shorter than maxByteLength bytes. For
        // example, 255 two-byte characters make 510 bytes and pass, while 256 make 512 and fail. A
        // charset that cannot be found counts as too long.
        int length;
        int limit;
        try {
            length = text.getBytes("MS932").length;
            limit = maxByteLength;
        } catch (UnsupportedEncodingException e) {
            return false;
        }
        return length < limit;
    }

    static LinearLayout getLoadingFooter(RecordListFragment fragment) {
        return fragment.loadingFooter;
    }

    static void setChannelName(RecordListFragment fragment, String value) {
        fragment.channelName = value;
    }

    /**
     * 文字列がMS932で扱える文字だけで構成されているか検査する
     */
    private boolean isValidSjisText(String text) throws UnsupportedEncodingException {
        // 先頭が波ダッシュ(U+301C)なら許可
        if (Integer.toHexString(Integer.valueOf(text.charAt(0))).equals("301c")) {
            // This early return leaves the rest of the text unchecked and sjisCharCount at its
            // previous value. text must be non-empty, because charAt(0) is read first.
            return true;
        }
        // Encodes the text as MS932 and walks the bytes. A first byte in the two-byte ranges must
        // be followed by a valid second byte, and the pair must fall in one of the allowed code
        // ranges; any other byte must be a printable single-byte code.
        byte[] bytes = text.getBytes("MS932");
        // Reset before counting, so after a failure it holds the number of characters accepted
        // before the bad one.
        sjisCharCount = 0;
        int charIndex = 0;
        for (int i = 0; i < bytes.length; i++) {
            int first = bytes[i] & 0xff;
            boolean leadIs88 = 136 == first;
            // isHalfWidthCode decides whether this byte starts a two-byte pair. A pair cut off at
            // the end of the bytes fails.
            if (isHalfWidthCode(first)) {
                i++;
                if (i >= bytes.length) {
                    return false;
                }
                int second = bytes[i] & 0xff;
                // After a first byte of 136, the second byte must be in 159..252; after any other
                // first byte, it must be in 64..126 or 128..252.
                if (leadIs88) {
                    if (!isShiftJisLead(second)) {
                        return false;
                    }
                } else if (!isDoubleByteRange(second)) {
                    return false;
                }
                // 許可する2バイト文字コードの範囲
                int code = first << 8 | second;
                // Worked example: first byte 136 and second byte 159 give 136 * 256 + 159 = 34975,
                // which lies in the second range and is accepted. A pair outside all four ranges
                // fails.
                if ((33088 > code || code > 34046) && (34975 > code || code > 39070) && (39071 > code || code > 40956)
                        && (57408 > code || code > 60156)) {
                    return false;
                }
            } else {
                // 変換できない文字は'?'に置き換わる
                if ('?' != text.charAt(charIndex) && 63 == first) {
                    return false;
                }
                // A single byte must be printable 32..126 or lie in 161..223. For example, 'A'
                // encodes to 65 and passes, while a tab (9) fails.
                if ((32 > first || first > 126) && (161 > first || first > 223)) {
                    return false;
                }
            }
            // charIndex advances once per encoded character, whether it took one byte or two, so
            // it stays aligned with the text for the '?' comparison.
            charIndex++;
            sjisCharCount++;
        }
        return true;
    }

    static ListView getResultList(RecordListFragment fragment) {
        return fragment.resultList;
    }

    static void setKeywordType(RecordListFragment fragment, String value) {
        fragment.keywordType = value;
    }

    /**
     * 検索条件を初期状態に戻す
     */
    private void clearSearchConditions() {
        // sceneItems must already exist, so this works only after onCreateView. The tables are
        // emptied so the next showSearchPanel rebuilds them with their default button texts,
        // because the build methods skip any table that already holds rows.
        sceneItems.clear();
        searchEdit.getEditableText().clear();
        removeAllTables();
        resetSearchConditions();
        // The search fields are reset directly, because applySearchValues copies the pending
        // arrays only when a tab is rebuilt.
        keywordType = RecordListRequest.DEFAULT_TITLE;
        firstSearchKey = RecordListRequest.AUTORESERVE_NO;
        periodType = RecordListRequest.DEFAULT_CHANNEL_TYPE;
        channelKey = RecordListRequest.DEFAULT_EMPTY;
        orderType = RecordListRequest.DEFAULT_PLAY;
        channelType = RecordListRequest.DEFAULT_AUTORESERVE;
        genreType = RecordListRequest.DEFAULT_GENRE;
        dateFilter = RecordListRequest.SORT_KEY_DATE;
        durationType = RecordListRequest.SORT_ORDER_DESC;
        keyword = "";
        sceneThirdKey = "";
        channelCode = "0";
        sceneSecondKey = "1";
        sceneEnd = "";
        endDate = "";
        cachedProgramQuery = ProgramSearchRequest.defaultTitle;
        broadcastType = ProgramSearchRequest.defaultChType;
        currentSortKey = ProgramSearchRequest.defaultGenre;
    }

    static FrameLayout getEmptyContainer(RecordListFragment fragment) {
        return fragment.emptyContainer;
    }

    static void setDialog(RecordListFragment fragment, AlertDialog dialog) {
        fragment.dialog = dialog;
    }

    /** Offset of the next page to load: the number of result rows loaded so far. */
    static int loadedCountOf(RecordListFragment fragment) {
        return fragment.currentIndex;
    }

    static void assignLoadedCount(RecordListFragment fragment, int count) {
        fragment.currentIndex = count;
    }

    /**
     * Offset of the page last requested by the list scroll handler. A search from offset 0 resets
     * it.
     */
    static int getLoadOffset(RecordListFragment fragment) {
        return fragment.loadOffset;
    }

    /** Whether the rec tab runs the scene keyword search instead of the recorded list. */
    static boolean isKeywordSearch(RecordListFragment fragment) {
        return fragment.isKeywordSearch;
    }

    /** Enters or leaves scene mode: the scene keyword search and the scene condition tables (isCompact). */
    static void setKeywordSearch(RecordListFragment fragment, boolean sceneMode) {
        fragment.isKeywordSearch = sceneMode;
        setCompact(fragment, sceneMode);
    }

    /** The search condition panel opened by the search select icon. */
    static RelativeLayout getSearchConditionLayout(RecordListFragment fragment) {
        return fragment.searchConditionLayout;
    }

    /** The "return to previous screen" bar. */
    static RelativeLayout getFooterRoot(RecordListFragment fragment) {
        return fragment.footerRoot;
    }

    /** The renderer control floating button. */
    static FloatingButton getFloatingButtonMain(RecordListFragment fragment) {
        return fragment.floatingButtonMain;
    }

    /** Selected row per condition button of the program search panel outside mode 1. */
    static int[] getSecondarySearchSelections(RecordListFragment fragment) {
        return fragment.secondarySearchSelections;
    }

    static void showErrorDialog(RecordListFragment fragment, String content, String message) {
        fragment.showErrorDialog(content, message);
    }

    /** Search target of the scene search: "0" from the rec tab, "1" from the channel tab. */
    static void assignChannelCode(RecordListFragment fragment, String value) {
        fragment.channelCode = value;
    }

    static void callPollCrawlingProgress(RecordListFragment fragment, String transactionId) {
        fragment.pollCrawlingProgress(transactionId);
    }

	/**
	 * Empties all five condition tables. The build methods test child counts, so the next
	 * showSearchPanel fills them again from scratch.
	 */
	private void removeAllTables() {
		recordTable.removeAllViews();
		conditionTableB.removeAllViews();
		channelSearchCondition.removeAllViews();
		sceneRecSearchCondition.removeAllViews();
		conditionTable.removeAllViews();
	}

	static TextView messageViewOf(RecordListFragment fragment) {
		return fragment.messageView;
	}

	static void assignWorker(RecordListFragment fragment, BackgroundWorker worker) {
		fragment.worker = worker;
	}

	// Resets the counters and the search conditions to their defaults
	private void resetSearchConditions() {
		// Zeroes every chosen-row index so each condition dialog preselects its first row again.
		for (int i = 0; i < primarySearchSelections.length; i++) {
			primarySearchSelections[i] = 0;
		}
		for (int i = 0; i < secondarySearchSelections.length; i++) {
			secondarySearchSelections[i] = 0;
		}
		for (int i = 0; i < primaryOptionSelections.length; i++) {
			primaryOptionSelections[i] = 0;
		}
		for (int i = 0; i < secondaryOptionSelections.length; i++) {
			secondaryOptionSelections[i] = 0;
		}
		for (int i = 0; i < conditionSelections.length; i++) {
			conditionSelections[i] = 0;
		}
		// keys aliases optionKeys, so these writes reset the pending values themselves. The search
		// fields keep their values until the next applySearchValues.
		String[] keys = optionKeys;
		keys[0] = RecordListRequest.AUTORESERVE_NO;
		keys[1] = RecordListRequest.DEFAULT_CHANNEL_TYPE;
		keys[2] = RecordListRequest.DEFAULT_PLAY;
		keys[3] = RecordListRequest.DEFAULT_EMPTY;
		keys[4] = RecordListRequest.DEFAULT_AUTORESERVE;
		keys[5] = RecordListRequest.DEFAULT_GENRE;
		keys[6] = RecordListRequest.SORT_KEY_DATE;
		keys[7] = RecordListRequest.SORT_ORDER_DESC;
		String[] names = optionNames;
		names[0] = RecordListRequest.AUTORESERVE_NO;
		names[1] = RecordListRequest.DEFAULT_CHANNEL_TYPE;
		names[2] = RecordListRequest.DEFAULT_PLAY;
		names[3] = RecordListRequest.DEFAULT_EMPTY;
		names[4] = RecordListRequest.DEFAULT_AUTORESERVE;
		names[5] = RecordListRequest.DEFAULT_GENRE;
		names[6] = RecordListRequest.SORT_KEY_DATE;
		names[7] = RecordListRequest.SORT_ORDER_DESC;
		String[] values = optionValues;
		values[0] = "0";
		values[1] = "1";
		values[2] = "";
		values[3] = "";
		values[4] = "";
		String[] ids = crawlIds;
		ids[0] = "0";
		ids[1] = "1";
		ids[2] = "";
		ids[3] = "";
		ids[4] = "";
	}

	static ArrayList downloadItemsOf(RecordListFragment fragment) {
		return fragment.downloadItems;
	}

	static void assignRefreshTimer(RecordListFragment fragment, Timer timer) {
		fragment.refreshTimer = timer;
	}

	/**
	 * Only a visible view is animated. Its height scales from full to zero in 100 ms; fillAfter is
	 * false, so the GONE set in the end callback is what keeps the view hidden.
	 */
	private void hideWithAnimation(final View view) {
		final Animation slide_bottom_to_top;
		if (view.getVisibility() == View.VISIBLE) {
			slide_bottom_to_top = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f);
			slide_bottom_to_top.setDuration(100);
			slide_bottom_to_top.setFillAfter(false);
			slide_bottom_to_top.setFillBefore(true);
			slide_bottom_to_top.setFillEnabled(true);
			slide_bottom_to_top
					.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// Footer placement depends on what is visible, so it is recomputed for
							// the current tab once the view is gone.
							view.setVisibility(View.GONE);
							RecordListFragment fragment = RecordListFragment.this;
							updateFooterVisibility(fragment, getTabHost(fragment)
									.getCurrentTab());
						}
					});

			view.startAnimation(slide_bottom_to_top);
		}
	}

	static RecordListAdapter2 downloadAdapterOf(RecordListFragment fragment) {
		return fragment.downloadAdapter;
	}

	static void assignItemRef(RecordListFragment fragment, WeakReference ref) {
		fragment.itemRef = ref;
	}

	/**
	 * Does nothing when the view is already visible. Otherwise it makes the view visible, grows it
	 * from zero height in 100 ms, and recomputes footer placement when the animation ends.
	 */
	private void showWithAnimation(final View view) {
		if (view.getVisibility() == View.VISIBLE) {
			return;
		}
		final Animation slide_bottom_to_top;
		view.setVisibility(View.VISIBLE);
		slide_bottom_to_top = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f);
		slide_bottom_to_top.setDuration(100);
		slide_bottom_to_top.setFillAfter(false);
		slide_bottom_to_top.setFillBefore(true);
		slide_bottom_to_top.setFillEnabled(true);
		view.startAnimation(slide_bottom_to_top);
		slide_bottom_to_top.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				RecordListFragment fragment = RecordListFragment.this;
				updateFooterVisibility(fragment, getTabHost(fragment).getCurrentTab());
			}
		});
	}

	static FloatingButton floatingButtonOf(RecordListFragment fragment) {
		return fragment.floatingButton;
	}

	static void showSearchDialog(RecordListFragment fragment, View view, int position) {
		fragment.showSearchDialog(view, position);
	}

	/**
	 * Returns the device id of the application's item at position, or null past the end;
	 * refreshList uses it to step through devices. With two items, position 2 returns null and the
	 * crawl ends.
	 */
	private String getProgramNameAt(int position) {
		List<DeviceRecord> programs = application.getItems();
		if (position >= programs.size())
			return null;
		return programs.get(position).session.getDeviceId();
	}

	static String currentKeyOf(RecordListFragment fragment) {
		return fragment.currentKey;
	}

	static void callShowInfoMessage(RecordListFragment fragment, String title, String message) {
		fragment.showMessage(title, message);
	}

	// Returns the first non-zero task count found for the recorder's keys, or 0
	private int findMediaIndex(MediaItem device, String recorderKey) {
		OptionList recorder = application.findDevice(recorderKey);
		// Only connected or registered recorders are counted, and any other recorder gives 0.
		// findDevice never returns null. Qualities are tried in OptionList.PRIORITY_ORDER order,
		// and null keys are skipped.
		if (recorder.getHasAudio() || recorder.getHasVideo()) {
			int count = 0;
			for (int i = 0; i < OptionList.PRIORITY_ORDER.length; i++) {
				String key = recorder.getValueById(OptionList.PRIORITY_ORDER[i]);
				if (key != null) {
					// Example: if the first quality key yields 0 and the second yields 7, the
					// method returns 7 without trying the remaining keys.
					count = downloadManager.findRecordIdFor(device, key, 2);
					if (count != 0) {
						return count;
					}
				}
			}
			return count;
		}
		return 0;
	}

	static RelativeLayout bottomLayoutOf(RecordListFragment fragment) {
		return fragment.bottomLayout;
	}

	static void callShowErrorMessage(RecordListFragment fragment, String title, String message) {
		fragment.showMessage(title, message);
	}

	// Cancels running requests and rebuilds the content of the given tab
	private void switchTab(int tab) {
		// Cancelling first drops the old request and the worker's queued tasks before the shared
		// lists are cleared below.
		if (pageInfo != null) {
			pageInfo.cancel();
			pageInfo = null;
		}
		if (worker != null) {
			worker.cancelPending();
			worker = null;
		}
		// Copies the pending dialog choices into the fields the requests read. Tab 0 has none,
		// because its dialog writes its fields directly.
		applySearchValues(tab);
		// A fresh worker runs this tab's first-page search.
		worker = new BackgroundWorker(RecordListFragment.class.getSimpleName());
		if (tab == 0) {
			// Each tab branch clears every row list and weak reference and empties all three
			// containers. Only then does it add the shared views to its own container, because a
			// view can have only one parent.
			downloadItems.clear();
			itemRefs.clear();
			pendingItemRefs.clear();
			itemRef.clear();
			programItems.clear();
			sceneList.clear();
			firstPanel.removeAllViews();
			recTabLayout.removeAllViews();
			conditionLayout.removeAllViews();
			emptyContainer.setVisibility(View.VISIBLE);
			resultList.setVisibility(View.INVISIBLE);
			messageView.setVisibility(View.INVISIBLE);
			firstPanel.addView(messageView);
			firstPanel.addView(swipeRefresh);
			firstPanel.addView(emptyContainer);
			floatingButton.setVisibility(View.GONE);
			// The footer is added only once; later tab switches find it already in place.
			if (resultList.getFooterViewsCount() == 0) {
				resultList.addFooterView(loadingFooter);
			}
			resultList.setAdapter(categoryAdapter);
			// No search text yet, so the input prompt is shown and nothing is sent.
			if (cachedProgramQuery.equals(ProgramSearchRequest.emptyValue)) {
				emptyContainer.setVisibility(View.INVISIBLE);
				if (resultList.isShown()) {
					resultList.setVisibility(View.INVISIBLE);
				}
				if (!messageView.isShown()) {
					messageView.setText(R.string.msg_search_inputpgmname);
					messageView.setVisibility(View.VISIBLE);
				}
			} else {
				// The spinner stays until the last page is loaded.
				loadingFooter.findViewById(R.id.program_loading).setVisibility(View.VISIBLE);
				resultList.setAdapter(categoryAdapter);
				worker.post(new Runnable() {
					@Override
					public void run() {
						// First page: 50 rows from offset 0, which also resets loadOffset.
						requestSearchPage(RecordListFragment.this, 50, 0);
					}
				});
			}
			// Tab 0 makes the footer image visible; every other tab value hides it.
			updateFooterVisibility(0);
		} else if (tab == 1) {
			downloadItems.clear();
			itemRefs.clear();
			pendingItemRefs.clear();
			itemRef.clear();
			programItems.clear();
			sceneList.clear();
			firstPanel.removeAllViews();
			recTabLayout.removeAllViews();
			conditionLayout.removeAllViews();
			emptyContainer.setVisibility(View.VISIBLE);
			resultList.setVisibility(View.INVISIBLE);
			messageView.setVisibility(View.INVISIBLE);
			recTabLayout.addView(messageView);
			recTabLayout.addView(swipeRefresh);
			recTabLayout.addView(emptyContainer);
			floatingButton.setVisibility(View.VISIBLE);
			if (resultList.getFooterViewsCount() == 0) {
				resultList.addFooterView(loadingFooter);
			}
			// Outside scene mode, the rec tab loads the recorded program list page by page.
			if (!isKeywordSearch) {
				loadingFooter.findViewById(R.id.program_loading).setVisibility(View.VISIBLE);
				resultList.setAdapter(downloadAdapter);
				worker.post(new Runnable() {
					@Override
					public void run() {
						setChannelName(RecordListFragment.this, RecordListRequest.FLAG_OFF);
						searchPrograms(RecordListFragment.this, 50, 0);
					}
				});
			} else if (keyword.equals("")) {
				// Scene mode with no keyword shows the scene prompt instead of searching.
				emptyContainer.setVisibility(View.INVISIBLE);
				if (resultList.isShown()) {
					resultList.setVisibility(View.INVISIBLE);
				}
				if (!messageView.isShown()) {
					messageView.setText(R.string.msg_search_inputscene);
					messageView.setVisibility(View.VISIBLE);
				}
			} else {
				// Scene results are not paged, so the spinner is hidden and the request passes 300
				// as its count.
				loadingFooter.findViewById(R.id.program_loading).setVisibility(View.GONE);
				resultList.setAdapter(channelListAdapter);
				worker.post(new Runnable() {
					@Override
					public void run() {
						assignChannelCode(RecordListFragment.this, "0");
						searchScenes(RecordListFragment.this, 300);
					}
				});
			}
			updateFooterVisibility(1);
		} else if (tab == 2) {
			downloadItems.clear();
			itemRefs.clear();
			pendingItemRefs.clear();
			itemRef.clear();
			programItems.clear();
			sceneList.clear();
			firstPanel.removeAllViews();
			recTabLayout.removeAllViews();
			conditionLayout.removeAllViews();
			emptyContainer.setVisibility(View.VISIBLE);
			resultList.setVisibility(View.INVISIBLE);
			messageView.setVisibility(View.INVISIBLE);
			conditionLayout.addView(messageView);
			conditionLayout.addView(swipeRefresh);
			conditionLayout.addView(emptyContainer);
			floatingButton.setVisibility(View.VISIBLE);
			// Look for a recorder that is able to search scenes
			ArrayList<OptionList> recorders = application.getDevices(true);
			boolean found = false;
			for (int i = 0; i < recorders.size(); i++) {
				// A recorder qualifies when getPairValue returns a value other than null or "0"
				// for it and it reports subtitle support.
				String status = application.getPairValue(recorders.get(i).title);
				if (status != null && !status.equals("0") && recorders.get(i).getHasSubtitle()) {
					found = true;
					break;
				}
			}
			if (!found) {
				// Returns before any adapter is set or search started, so the list stays hidden
				// behind the not-registered notice.
				showNotRegisteredMessage(true);
				return;
			}
			if (resultList.getFooterViewsCount() == 0) {
				resultList.addFooterView(loadingFooter);
			}
			if (!isKeywordSearch) {
				// A recorder picked in the conditions must itself support scene search. The
				// default empty value skips this check. channelKey must be non-null.
				if (!channelKey.equals(RecordListRequest.DEFAULT_EMPTY)
						&& !application.findDevice(channelKey).getHasSubtitle()) {
					showNotRegisteredMessage(false);
					return;
				}
				loadingFooter.findViewById(R.id.program_loading).setVisibility(View.VISIBLE);
				resultList.setAdapter(downloadAdapter);
				worker.post(new Runnable() {
					@Override
					public void run() {
						// FLAG_ON marks the channel tab's program search, in contrast to FLAG_OFF
						// on the rec tab.
						setChannelName(RecordListFragment.this, RecordListRequest.FLAG_ON);
						searchPrograms(RecordListFragment.this, 50, 0);
					}
				});
			} else {
				// In scene mode the scene recorder key gets the same check; an empty key means any
				// recorder.
				if (!sceneThirdKey.equals("")
						&& !application.findDevice(sceneThirdKey).getHasSubtitle()) {
					showNotRegisteredMessage(false);
					return;
				}
				if (keyword.equals("")) {
					emptyContainer.setVisibility(View.INVISIBLE);
					if (resultList.isShown()) {
						resultList.setVisibility(View.INVISIBLE);
					}
					if (!messageView.isShown()) {
						messageView.setText(R.string.msg_search_inputscene);
						messageView.setVisibility(View.VISIBLE);
					}
				} else {
					loadingFooter.findViewById(R.id.program_loading).setVisibility(View.GONE);
					resultList.setAdapter(channelListAdapter);
					worker.post(new Runnable() {
						@Override
						public void run() {
							assignChannelCode(RecordListFragment.this, "1");
							searchScenes(RecordListFragment.this, 300);
						}
					});
				}
			}
			updateFooterVisibility(2);
		}
	}

	static ArrayList sceneListOf(RecordListFragment fragment) {
		return fragment.sceneList;
	}

	static void showSearchConditionDialog(RecordListFragment fragment, View view) {
		fragment.showSearchConditionDialog(view);
	}

	/**
	 * Loads one page of the program tab: sendCount rows from startIndex, appended to programItems.
	 * Example: with a total of 120, pages from 0 and 50 bring the loaded count to 100 and the
	 * spinner stays; the page from 100 returns 20, the count reaches 120, and the spinner is
	 * hidden.
	 */
	private void requestSearchPage(int sendCount, final int startIndex) {
		// A new search from offset 0 also resets the scroll handler's record of requested offsets.
		if (startIndex == 0) {
			loadOffset = 0;
		}

		pageInfo = searchService.startDeviceRequest(sendCount, startIndex, cachedProgramQuery, broadcastType, currentSortKey, new DigaApiClient.InfoCallback2() {
			@Override
			public void onResult(int result, final String errCode,
								 final String code, final String message, final int count,
								 final int total,
								 final ArrayList<CategoryInfo> entries) {
				final RecordListFragment fragment = RecordListFragment.this;
				// Replies that arrive after the fragment is detached or deactivated are dropped.
				if (fragment.isDetached() || fragment.getActivity() == null || !fragment.isActive()) return;
				Activity act;
				Runnable resultPage;
				// Result 1 carries a reply to inspect, result 3 is dropped with no change, and any
				// other result shows the generic failure.
				if (result == 1) {
					if (errCode.equals("OK")) {
						setPageCount(fragment, total);
						// The next page starts after the rows loaded so far.
						assignLoadedCount(fragment, startIndex + count);
						if (count > 0) {
							for (int i = 0; i < entries.size(); i++) {
								CategoryInfo cat = entries.get(i);
								getProgramItems(fragment).add(cat);
							}
							if (loadedCountOf(fragment) == getPageCount(fragment)) {
								getLoadingFooter(fragment).findViewById(R.id.program_loading).setVisibility(View.GONE);
							}
							act = fragment.getActivity();
							resultPage = new Runnable() {
								@Override
								public void run() {
									if (getEmptyContainer(fragment).isShown()) {
										getEmptyContainer(fragment).setVisibility(View.INVISIBLE);
									}
									if (!getResultList(fragment).isShown()) {
										getResultList(fragment).setVisibility(View.VISIBLE);
									}
									if (messageViewOf(fragment).isShown()) {
										messageViewOf(fragment).setVisibility(View.INVISIBLE);
									}
									getCategoryAdapter(fragment).notifyDataSetChanged();
									getResultList(fragment).invalidate();
								}
							};
						} else {
							// An OK reply with zero rows shows the no-programs message.
							act = fragment.getActivity();
							resultPage = new Runnable() {
								@Override
								public void run() {
									getLoadingFooter(fragment).findViewById(R.id.program_loading).setVisibility(View.GONE);
									if (getEmptyContainer(fragment).isShown()) {
										getEmptyContainer(fragment).setVisibility(View.INVISIBLE);
									}
									if (getResultList(fragment).isShown()) {
										getResultList(fragment).setVisibility(View.INVISIBLE);
									}
									if (!messageViewOf(fragment).isShown()) {
										messageViewOf(fragment).setText(R.string.allreclist_noprograms);
										messageViewOf(fragment).setVisibility(View.VISIBLE);
									}
								}
							};
						}
					} else {
						// The server's message is shown when present, and the generic failure text
						// otherwise.
						if (message != null && !message.isEmpty()) {
							callShowErrorMessage(fragment, null, message);
						} else {
							callShowErrorMessage(fragment, null, fragment.getString(R.string.error_searchpgm_failed));
						}
						act = fragment.getActivity();
						resultPage = new Runnable() {
							@Override
							public void run() {
								getLoadingFooter(fragment).findViewById(R.id.program_loading).setVisibility(View.GONE);
								if (getEmptyContainer(fragment).isShown()) {
									getEmptyContainer(fragment).setVisibility(View.INVISIBLE);
								}
								// Rows from earlier pages stay visible; the no-programs message
								// appears only when nothing is loaded.
								if (getCategoryAdapter(fragment).getCount() == 0) {
									if (getResultList(fragment).isShown()) {
										getResultList(fragment).setVisibility(View.INVISIBLE);
									}
									if (!messageViewOf(fragment).isShown()) {
										messageViewOf(fragment).setText(R.string.allreclist_noprograms);
										messageViewOf(fragment).setVisibility(View.VISIBLE);
									}
								}
							}
						};
					}
				} else if (result == 3) {
					return;
				} else {
					callShowErrorMessage(fragment, null, fragment.getString(R.string.error_searchpgm_failed));
					act = fragment.getActivity();
					resultPage = new Runnable() {
						@Override
						public void run() {
							getLoadingFooter(fragment).findViewById(R.id.program_loading).setVisibility(View.GONE);
							if (getEmptyContainer(fragment).isShown()) {
								getEmptyContainer(fragment).setVisibility(View.INVISIBLE);
							}
							if (getCategoryAdapter(fragment).getCount() == 0) {
								if (getResultList(fragment).isShown()) {
									getResultList(fragment).setVisibility(View.INVISIBLE);
								}
								if (!messageViewOf(fragment).isShown()) {
									messageViewOf(fragment).setText(R.string.allreclist_noprograms);
									messageViewOf(fragment).setVisibility(View.VISIBLE);
								}
							}
						}
					};
				}

				// Every path except result 3 reaches here with act and resultPage set, so the view
				// changes run on the UI thread.
				act.runOnUiThread(resultPage);
			}
		});
	}

    /**
     * View holder shared by both row adapters and stored under the R.string.view_holder tag, which
     * leaves the plain tag free for the row's RecordItem. The program adapter fills only the
     * fields it uses.
     */
    class ItemViewHolder {
        public LinearLayout rootLayout;         //!< 項目のルートレイアウト
        public RelativeLayout buttonLayout;
        public ImageView thumbImage;
        public ImageView errorDetectImage;
        public TextView reserveLabel;
        public TextView durationText;
        public ImageView badgeImage;            //!< メニューボタン
        public TextView extraInfoText;
        public TextView deviceNameLabel;
        public ImageView checkImage;
        public RelativeLayout downloadLayout;
        public ImageView downloadImage;
        public ImageView deleteImage;
        public ProgressBar progressBar;
        public ImageView detailImage;
        public RelativeLayout checkLayout;

        private ItemViewHolder() {}
    }

    static SceneSearchAdapter getChannelListAdapter(RecordListFragment recordListFragment) {
        return recordListFragment.channelListAdapter;
    }

    static void showSearchOptionDialog(RecordListFragment recordListFragment, View view, int i) {
        recordListFragment.showSearchOptionDialog(view, i);
    }

    /**
     * Loads one page of the rec or channel tab's program list: i rows from offset i2. Each entry
     * becomes a RecordItem with its download and pending state and is appended to downloadItems.
     * channelName tells the server which tab is asking.
     */
    private void searchPrograms(int i, final int i2) {
        if (i2 == 0) {
            this.loadOffset = 0;
        }
        this.pageInfo = this.searchService.startProgramSearch(i, i2, this.channelName, this.channelKey, this.dateFilter, this.durationType, this.keywordType, this.periodType, this.broadcastType, this.genreType, this.channelType, this.firstSearchKey, new DigaApiClient.FileCallback() {

            @Override
            public void onResult(int i3, String str, String errorCode, String errorMessage, int i4, int i5, ArrayList<ScheduleEntry> arrayList) {
                // Late replies are dropped as in requestSearchPage.
                if (RecordListFragment.this.isDetached() || RecordListFragment.this.getActivity() == null || !RecordListFragment.this.isActive()) {
                    return;
                }
                if (i3 != 1) {
                    if (i3 == 3) {
                        return;
                    }
                    RecordListFragment.callShowErrorMessage(RecordListFragment.this, null, RecordListFragment.this.getString(com.zennolor.avc.diga.moj.R.string.error_searchrec_failed));
                    RecordListFragment.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 8, 4 and 0 are View.GONE, View.INVISIBLE and View.VISIBLE.
                            RecordListFragment.getLoadingFooter(RecordListFragment.this).findViewById(com.zennolor.avc.diga.moj.R.id.program_loading).setVisibility(8);
                            if (RecordListFragment.getEmptyContainer(RecordListFragment.this).isShown()) {
                                RecordListFragment.getEmptyContainer(RecordListFragment.this).setVisibility(4);
                            }
                            if (RecordListFragment.downloadAdapterOf(RecordListFragment.this).getCount() == 0) {
                                if (RecordListFragment.getResultList(RecordListFragment.this).isShown()) {
                                    RecordListFragment.getResultList(RecordListFragment.this).setVisibility(4);
                                }
                                if (!RecordListFragment.messageViewOf(RecordListFragment.this).isShown()) {
                                    RecordListFragment.messageViewOf(RecordListFragment.this).setText(com.zennolor.avc.diga.moj.R.string.allreclist_nocontents);
                                    RecordListFragment.messageViewOf(RecordListFragment.this).setVisibility(0);
                                }
                            }
                        }
                    });
                } else if (str.equals("OK")) {
                    // i4 is the total and i5 the number of rows in this page.
                    if (i5 > 0) {
                        RecordListFragment.setPageCount(RecordListFragment.this, i4);
                        RecordListFragment.assignLoadedCount(RecordListFragment.this, i2 + i5);
                        for (int i6 = 0; i6 < arrayList.size(); i6++) {
                            RecordItem recordItem = new RecordItem();
                            recordItem.item = arrayList.get(i6);
                            // The row's recorder supplies the audio and video take-out flags,
                            // which updateDownloadState uses to decide whether the check area
                            // shows.
                            OptionList imageList = RecordListFragment.getMojApplication(RecordListFragment.this).findDevice(recordItem.item.programId);
                            recordItem.selected = imageList.getHasAudio();
                            boolean hasVideo = recordItem.cancelled = imageList.getHasVideo();
                            ArrayList<ContentRecord> listRecordsFor;
                            // Only a recorder that can take out content has download state.
                            // Records are tried in order, and the first one that is finished
                            // (status 2) or has a live task decides. A finished record marks the
                            // row as state 3 at 100% without tracking; a live task copies its
                            // state and registers the row in itemRefs.
                            if ((recordItem.selected || hasVideo)
                                    && (listRecordsFor = RecordListFragment.getDownloadManager(RecordListFragment.this).listRecordsFor(recordItem.item.metadata, 0)) != null
                                    && listRecordsFor.size() > 0) {
                                for (int i7 = 0; i7 < listRecordsFor.size(); i7++) {
                                    int i8 = listRecordsFor.get(i7).id;
                                    if (listRecordsFor.get(i7).status == 2) {
                                        recordItem.position = i8;
                                        recordItem.downloadProgress = 3;
                                        recordItem.downloadProgress2 = 100;
                                        recordItem.statusText = "";
                                        break;
                                    }
                                    DownloadTaskHandler.DownloadTask findTaskById = RecordListFragment.getDownloadManager(RecordListFragment.this).findTaskById(i8);
                                    if (findTaskById != null) {
                                        recordItem.position = i8;
                                        recordItem.downloadProgress = findTaskById.getState();
                                        recordItem.downloadProgress2 = findTaskById.getProgress();
                                        recordItem.statusText = findTaskById.getStatusMessage();
                                        RecordListFragment.addWeakItem(RecordListFragment.this, recordItem);
                                        break;
                                    }
                                }
                            } else {
                                // 0 means no task is linked, so the progress bar has nothing to
                                // cancel.
                                recordItem.position = 0;
                            }
                            String extraText = recordItem.item.extraText;
                            // A row with both extraText and imageUrl set is waiting for a
                            // transaction, so it goes into pendingItemRefs for the transaction
                            // listener.
                            if (extraText != null && !extraText.isEmpty()) {
                                String imageUrl = recordItem.item.imageUrl;
                                if (imageUrl != null && !imageUrl.isEmpty()) {
                                    synchronized (RecordListFragment.this.pendingItemRefs) {
                                        RecordListFragment.this.pendingItemRefs.add(new WeakReference<>(recordItem));
                                    }
                                }
                            }
                            long j = recordItem.item.startMillis;
                            DateFormat dateFormat = AppUtils.createTokyoFormat(RecordListFragment.this.getString(com.zennolor.avc.diga.moj.R.string.wal_date_format));
                            // Whole minutes only: a repeatCount of 1830 gives 30. The line reads
                            // as the start time formatted for Tokyo followed by the minutes text.
                            int minutes = recordItem.item.repeatCount / 60;
                            recordItem.title = dateFormat.format(new Date(j)) + RecordListFragment.this.getString(com.zennolor.avc.diga.moj.R.string.wal_duration_format_m, Integer.valueOf(minutes));
                            RecordListFragment.downloadItemsOf(RecordListFragment.this).add(recordItem);
                        }
                        // The loading indicator is hidden here only when the total count equals
                        // the loaded count. Otherwise it stays visible.
                        if (RecordListFragment.getPageCount(RecordListFragment.this) == RecordListFragment.loadedCountOf(RecordListFragment.this)) {
                            RecordListFragment.getLoadingFooter(RecordListFragment.this).findViewById(com.zennolor.avc.diga.moj.R.id.program_loading).setVisibility(8);
                        }
                        RecordListFragment.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (RecordListFragment.getEmptyContainer(RecordListFragment.this).isShown()) {
                                    RecordListFragment.getEmptyContainer(RecordListFragment.this).setVisibility(4);
                                }
                                if (!RecordListFragment.getResultList(RecordListFragment.this).isShown()) {
                                    RecordListFragment.getResultList(RecordListFragment.this).setVisibility(0);
                                }
                                if (RecordListFragment.messageViewOf(RecordListFragment.this).isShown()) {
                                    RecordListFragment.messageViewOf(RecordListFragment.this).setVisibility(4);
                                }
                                RecordListFragment.downloadAdapterOf(RecordListFragment.this).notifyDataSetChanged();
                                RecordListFragment.getResultList(RecordListFragment.this).invalidate();
                            }
                        });
                    } else {
                        RecordListFragment.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                RecordListFragment.getLoadingFooter(RecordListFragment.this).findViewById(com.zennolor.avc.diga.moj.R.id.program_loading).setVisibility(8);
                                if (RecordListFragment.getEmptyContainer(RecordListFragment.this).isShown()) {
                                    RecordListFragment.getEmptyContainer(RecordListFragment.this).setVisibility(4);
                                }
                                if (RecordListFragment.getResultList(RecordListFragment.this).isShown()) {
                                    RecordListFragment.getResultList(RecordListFragment.this).setVisibility(4);
                                }
                                if (!RecordListFragment.messageViewOf(RecordListFragment.this).isShown()) {
                                    RecordListFragment.messageViewOf(RecordListFragment.this).setText(com.zennolor.avc.diga.moj.R.string.allreclist_nocontents);
                                    RecordListFragment.messageViewOf(RecordListFragment.this).setVisibility(0);
                                }
                            }
                        });
                    }
                } else {
                    // A non-empty message from the reply (errorMessage) is shown as it is. A null or empty
                    // one falls back to the generic failure text.
                    if (errorMessage == null || errorMessage.isEmpty()) {
                        RecordListFragment.callShowErrorMessage(RecordListFragment.this, null, RecordListFragment.this.getString(com.zennolor.avc.diga.moj.R.string.error_searchrec_failed));
                    } else {
                        RecordListFragment.callShowErrorMessage(RecordListFragment.this, null, errorMessage);
                    }
                    RecordListFragment.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            RecordListFragment.getLoadingFooter(RecordListFragment.this).findViewById(com.zennolor.avc.diga.moj.R.id.program_loading).setVisibility(8);
                            if (RecordListFragment.getEmptyContainer(RecordListFragment.this).isShown()) {
                                RecordListFragment.getEmptyContainer(RecordListFragment.this).setVisibility(4);
                            }
                            if (RecordListFragment.downloadAdapterOf(RecordListFragment.this).getCount() == 0) {
                                if (RecordListFragment.getResultList(RecordListFragment.this).isShown()) {
                                    RecordListFragment.getResultList(RecordListFragment.this).setVisibility(4);
                                }
                                if (!RecordListFragment.messageViewOf(RecordListFragment.this).isShown()) {
                                    RecordListFragment.messageViewOf(RecordListFragment.this).setText(com.zennolor.avc.diga.moj.R.string.allreclist_nocontents);
                                    RecordListFragment.messageViewOf(RecordListFragment.this).setVisibility(0);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    static FloatingButton getFloatingButton(RecordListFragment recordListFragment) {
        return recordListFragment.floatingButton;
    }

    static void addWeakItem(RecordListFragment recordListFragment, RecordItem recordItem) {
        recordListFragment.addWeakItem(recordItem);
    }

    /**
     * Runs the scene search with the scene fields and appends the results to sceneList. It sets
     * neither the total nor the loaded count, so the scroll handler does not page it.
     */
    private void searchScenes(int i) {
        this.pageInfo = this.searchService.startUpdateRequest(i, this.sceneThirdKey, this.keyword, this.genreCode, this.channelCode, this.sceneSecondKey, this.sceneEnd, this.endDate, new DigaApiClient.RecordCallback() {

            @Override
            public void onResult(int i2, String str, String errorCode, String errorMessage, int i3, ArrayList<SceneInfo> arrayList) {
                if (RecordListFragment.this.isDetached() || RecordListFragment.this.getActivity() == null || !RecordListFragment.this.isActive()) {
                    return;
                }
                if (i2 != 1) {
                    if (i2 == 3) {
                        return;
                    }
                    RecordListFragment.callShowErrorMessage(RecordListFragment.this, null, RecordListFragment.this.getString(com.zennolor.avc.diga.moj.R.string.error_searchrec_failed));
                    RecordListFragment.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (RecordListFragment.getEmptyContainer(RecordListFragment.this).isShown()) {
                                RecordListFragment.getEmptyContainer(RecordListFragment.this).setVisibility(4);
                            }
                            if (RecordListFragment.getChannelListAdapter(RecordListFragment.this).getCount() == 0) {
                                if (RecordListFragment.getResultList(RecordListFragment.this).isShown()) {
                                    RecordListFragment.getResultList(RecordListFragment.this).setVisibility(4);
                                }
                                if (!RecordListFragment.messageViewOf(RecordListFragment.this).isShown()) {
                                    RecordListFragment.messageViewOf(RecordListFragment.this).setText(com.zennolor.avc.diga.moj.R.string.msg_search_noscene);
                                    RecordListFragment.messageViewOf(RecordListFragment.this).setVisibility(0);
                                }
                            }
                        }
                    });
                } else if (str.equals("OK")) {
                    // i3 is the number of scenes in the reply.
                    if (i3 > 0) {
                        for (int i4 = 0; i4 < arrayList.size(); i4++) {
                            SceneInfo sceneInfo = arrayList.get(i4);
                            RecordListFragment.sceneListOf(RecordListFragment.this).add(sceneInfo);
                        }
                        RecordListFragment.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (RecordListFragment.getEmptyContainer(RecordListFragment.this).isShown()) {
                                    RecordListFragment.getEmptyContainer(RecordListFragment.this).setVisibility(4);
                                }
                                if (!RecordListFragment.getResultList(RecordListFragment.this).isShown()) {
                                    RecordListFragment.getResultList(RecordListFragment.this).setVisibility(0);
                                }
                                if (RecordListFragment.messageViewOf(RecordListFragment.this).isShown()) {
                                    RecordListFragment.messageViewOf(RecordListFragment.this).setVisibility(4);
                                }
                                RecordListFragment.getChannelListAdapter(RecordListFragment.this).notifyDataSetChanged();
                                RecordListFragment.getResultList(RecordListFragment.this).invalidate();
                            }
                        });
                    } else {
                        RecordListFragment.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (RecordListFragment.getEmptyContainer(RecordListFragment.this).isShown()) {
                                    RecordListFragment.getEmptyContainer(RecordListFragment.this).setVisibility(4);
                                }
                                if (RecordListFragment.getResultList(RecordListFragment.this).isShown()) {
                                    RecordListFragment.getResultList(RecordListFragment.this).setVisibility(4);
                                }
                                if (!RecordListFragment.messageViewOf(RecordListFragment.this).isShown()) {
                                    RecordListFragment.messageViewOf(RecordListFragment.this).setText(com.zennolor.avc.diga.moj.R.string.msg_search_noscene);
                                    RecordListFragment.messageViewOf(RecordListFragment.this).setVisibility(0);
                                }
                            }
                        });
                    }
                } else {
                    if (errorMessage == null || errorMessage.isEmpty()) {
                        RecordListFragment.callShowErrorMessage(RecordListFragment.this, null, RecordListFragment.this.getString(com.zennolor.avc.diga.moj.R.string.error_searchrec_failed));
                    } else {
                        RecordListFragment.callShowErrorMessage(RecordListFragment.this, null, errorMessage);
                    }
                    RecordListFragment.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (RecordListFragment.getEmptyContainer(RecordListFragment.this).isShown()) {
                                RecordListFragment.getEmptyContainer(RecordListFragment.this).setVisibility(4);
                            }
                            if (RecordListFragment.getChannelListAdapter(RecordListFragment.this).getCount() == 0) {
                                if (RecordListFragment.getResultList(RecordListFragment.this).isShown()) {
                                    RecordListFragment.getResultList(RecordListFragment.this).setVisibility(4);
                                }
                                if (!RecordListFragment.messageViewOf(RecordListFragment.this).isShown()) {
                                    RecordListFragment.messageViewOf(RecordListFragment.this).setText(com.zennolor.avc.diga.moj.R.string.msg_search_noscene);
                                    RecordListFragment.messageViewOf(RecordListFragment.this).setVisibility(0);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    static RelativeLayout getConditionLayout(RecordListFragment recordListFragment) {
        return recordListFragment.conditionLayout;
    }

    static void addToWatchLater(RecordListFragment recordListFragment, MediaItem mediaItem) {
        recordListFragment.addToWatchLater(mediaItem);
    }

    /**
     * Empties sceneItems, then fetches the recorder list on a new thread. Entries arrive later
     * through the callback, so a dialog opened before then falls back to the fixed device arrays.
     */
    private void loadTrackSets() {
        this.sceneItems.clear();
        new Thread(new Runnable() {
            @Override
            public void run() {
                RecordListFragment.getSearchService(RecordListFragment.this).fetchTrackSets(new DigaApiClient.TrackSetCallback() {
                    @Override
                    public void onResult(int i, String str, String errorCode, String errorMessage, ArrayList<TrackSet> arrayList) {
                        // Only result 1 adds entries; other results leave the list empty.
                        if (i == 1) {
                            for (int i2 = 0; i2 < arrayList.size(); i2++) {
                                DeviceEntry deviceEntry = new DeviceEntry();
                                deviceEntry.deviceInfo = arrayList.get(i2);
                                // stop once every received entry is already held
                                if (RecordListFragment.getSceneItems(RecordListFragment.this).size() == arrayList.size()) {
                                    return;
                                }
                                RecordListFragment.getSceneItems(RecordListFragment.this).add(deviceEntry);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    static ArrayList getSceneItems(RecordListFragment recordListFragment) {
        return recordListFragment.sceneItems;
    }

    static void addItemToWatchLater(RecordListFragment recordListFragment, CategoryInfo categoryInfo) {
        recordListFragment.addItemToWatchLater(categoryInfo);
    }

    static EditText getSearchEdit(RecordListFragment recordListFragment) {
        return recordListFragment.searchEdit;
    }

    static void endCrawling(RecordListFragment recordListFragment) {
        recordListFragment.endCrawling();
    }

    /**
     * "input_method" is Context.INPUT_METHOD_SERVICE, and 2 is InputMethodManager.HIDE_NOT_ALWAYS.
     */
    private void hideKeyboard() {
        ((InputMethodManager) getActivity().getSystemService("input_method"))
                .hideSoftInputFromWindow(this.searchEdit.getWindowToken(), 2);
    }

    static DigaApiClient getSearchService(RecordListFragment recordListFragment) {
        return recordListFragment.searchService;
    }

    static boolean isWithinByteLimit(RecordListFragment recordListFragment, String str) {
        return recordListFragment.isWithinByteLimit(str);
    }

    /**
     * Used by loadContent with force. It resets the dialog selections, shows tab i, hides the
     * return bar, and leaves scene mode if it was on.
     */
    private void selectTab(int i) {
        resetSearchConditions();
        this.tabHost.setCurrentTab(i);
        this.footerRoot.setVisibility(8);
        // In compact mode the floating button goes back to the scene search action. Leaving scene
        // mode makes this happen only once per compact period.
        if (this.isCompact) {
            this.floatingButton.setContent(3, getString(com.zennolor.avc.diga.moj.R.string.disp_scenesearch), com.zennolor.avc.diga.moj.R.drawable.btn_search_w);
            setKeywordSearch(this, false);
        }
    }

    static AlertDialog getDialog(RecordListFragment recordListFragment) {
        return recordListFragment.dialog;
    }

    static boolean isValidValue(RecordListFragment recordListFragment, String str) throws UnsupportedEncodingException {
        return recordListFragment.isValidSjisText(str);
    }

    // Shift_JIS lead byte range
    private boolean isShiftJisLead(int i) {
        // Range 159..252, used only for the second byte after a first byte of 136.
        return 159 <= i && i <= 252;
    }

    static SwipeAndShareView getSwipeShareView(RecordListFragment recordListFragment) {
        return recordListFragment.swipeShareView;
    }

    static void hideWithAnimation(RecordListFragment recordListFragment, View view) {
        recordListFragment.hideWithAnimation(view);
    }

    /**
     * Example: after a tap accepted at 10,000 ms, taps up to 10,500 ms are ignored.
     */
    private boolean isClickAllowed() {
        return System.currentTimeMillis() > this.lastUpdateTime + 500;
    }

    static SwipeRefreshLayout getSwipeRefresh(RecordListFragment recordListFragment) {
        return recordListFragment.swipeRefresh;
    }

    static void showWithAnimation(RecordListFragment recordListFragment, View view) {
        recordListFragment.showWithAnimation(view);
    }

    /**
     * True for 129..132, 136..159 and 224..234, the first bytes that isValidSjisText treats as the
     * start of a two-byte pair.
     */
    private boolean isHalfWidthCode(int i) {
        return (129 <= i && i <= 132) || (136 <= i && i <= 159) || (224 <= i && i <= 234);
    }

    static TabHost getTabHost(RecordListFragment recordListFragment) {
        return recordListFragment.tabHost;
    }

    static int findMediaIndex(RecordListFragment recordListFragment, MediaItem mediaItem, String str) {
        return recordListFragment.findMediaIndex(mediaItem, str);
    }

    // Shift_JIS trail byte range
    private boolean isDoubleByteRange(int i) {
        // True for 64..126 and 128..252; 127 and any value above 252 fail.
        return (64 <= i && i <= 126) || (128 <= i && i <= 252);
    }

    static BackgroundWorker getWorker(RecordListFragment recordListFragment) {
        return recordListFragment.worker;
    }

    static void switchTab(RecordListFragment recordListFragment, int i) {
        recordListFragment.switchTab(i);
    }

    /**
     * Compares the current thread with the main looper's thread.
     */
    static boolean isMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    static Timer getRefreshTimer(RecordListFragment recordListFragment) {
        return recordListFragment.refreshTimer;
    }

    static void requestSearchPage(RecordListFragment recordListFragment, int i, int i2) {
        recordListFragment.requestSearchPage(i, i2);
    }

    static StatusMonitor getPlaybackController(RecordListFragment recordListFragment) {
        return recordListFragment.playbackController;
    }

    static void searchPrograms(RecordListFragment recordListFragment, int i, int i2) {
        recordListFragment.searchPrograms(i, i2);
    }

    static LinearLayout getFooterLayout(RecordListFragment recordListFragment) {
        return recordListFragment.footerLayout;
    }

    static void searchScenes(RecordListFragment recordListFragment, int i) {
        recordListFragment.searchScenes(i);
    }

    static WeakReference getItemRef(RecordListFragment fragment) {
        return fragment.itemRef;
    }

    static void loadTrackSets(RecordListFragment fragment) {
        fragment.loadTrackSets();
    }

    /**
     * Called by onTaskUpdated with a row whose task reached state 3, 4 or 6. It removes the row
     * only when contains reports it present in itemRefs.
     */
    private void removePendingItem(RecordItem row) {
        if (!itemRefs.contains(row)) {
            return;
        }
        itemRefs.remove(row);
    }

    static String getBaseUrl(RecordListFragment fragment) {
        return fragment.baseUrl;
    }

    static int[] getConditionSelections(RecordListFragment fragment) {
        return fragment.conditionSelections;
    }

    static void hideKeyboard(RecordListFragment fragment) {
        fragment.hideKeyboard();
    }

    // Category 0 uses the single-row condition table; other categories fill one of two tables per layout mode.
    private void showSearchPanel(int categoryIndex) {
        // Returns until onCreateView has stored the root view.
        if (anchorView == null) {
            return;
        }
        // Each branch builds its table if needed, then leaves exactly one of the five tables
        // visible: the program table for category 0, a scene table in scene mode, or a rec or
        // channel table otherwise.
        if (categoryIndex == 0) {
            addConditionRows(anchorView);
            conditionTable.setVisibility(View.VISIBLE);
            conditionTableB.setVisibility(View.GONE);
            channelSearchCondition.setVisibility(View.GONE);
            sceneRecSearchCondition.setVisibility(View.GONE);
            recordTable.setVisibility(View.GONE);
        } else {
            if (isCompact) {
                addTypeRowsB(anchorView, categoryIndex);
                if (categoryIndex == 1) {
                    sceneRecSearchCondition.setVisibility(View.VISIBLE);
                    recordTable.setVisibility(View.GONE);
                } else {
                    recordTable.setVisibility(View.VISIBLE);
                    sceneRecSearchCondition.setVisibility(View.GONE);
                }
                conditionTable.setVisibility(View.GONE);
                conditionTableB.setVisibility(View.GONE);
                channelSearchCondition.setVisibility(View.GONE);
            } else {
                addTypeRowsA(anchorView, categoryIndex);
                if (categoryIndex == 1) {
                    conditionTableB.setVisibility(View.VISIBLE);
                    channelSearchCondition.setVisibility(View.GONE);
                } else {
                    channelSearchCondition.setVisibility(View.VISIBLE);
                    conditionTableB.setVisibility(View.GONE);
                }
                conditionTable.setVisibility(View.GONE);
                sceneRecSearchCondition.setVisibility(View.GONE);
                recordTable.setVisibility(View.GONE);
            }
        }
    }

    static int[] getPrimarySearchSelections(RecordListFragment fragment) {
        return fragment.primarySearchSelections;
    }

    static int[] getSecondaryOptionSelections(RecordListFragment fragment) {
        return fragment.secondaryOptionSelections;
    }

    static boolean isClickAllowed(RecordListFragment fragment) {
        return fragment.isClickAllowed();
    }

    /**
     * Builds the four-row rec or channel condition table. The child-count guard makes this a
     * one-time fill until removeAllTables empties the table, and each inflate appends one row, so
     * row r is the table's r-th child.
     */
    private void addTypeRowsA(View anchor, final int categoryIndex) {
        Drawable popupIcon = createIconDrawable();
        if (categoryIndex == 1) {
            if (conditionTableB.getChildCount() >= 4) {
                return;
            }
        } else if (channelSearchCondition.getChildCount() >= 4) {
            return;
        }
        ViewGroup parent;
        for (int row = 0; row < 4; row++) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            if (categoryIndex == 1) {
                inflater.inflate(R.layout.search_condition_talbe_row, conditionTableB);
                parent = conditionTableB;
            } else {
                inflater.inflate(R.layout.search_condition_talbe_row, channelSearchCondition);
                parent = channelSearchCondition;
            }
            TableRow rowView = (TableRow) parent.getChildAt(row);
            for (int col = 0; col < rowView.getChildCount(); col++) {
                ViewGroup cell = (LinearLayout) rowView.getChildAt(col);
                // The empty cell leaves its label untouched and its button invisible.
                if (getString(R.string.search_none).equals(getString(conditionValueRes[row][col]))) {
                    ((Button) cell.getChildAt(1)).setVisibility(View.INVISIBLE);
                } else {
                    ((TextView) cell.getChildAt(0)).setText(getString(conditionLabelRes[row][col]));
                    ((Button) cell.getChildAt(1)).setText(getString(conditionValueRes[row][col]));
                    ((Button) cell.getChildAt(1)).setId(buttonIdsA[row][col]);
                    // The channel tab disables the viewed, auto-reservation and genre buttons; the
                    // rec tab enables every button.
                    if (categoryIndex == 2) {
                        if (getString(R.string.view_unview).equals(getString(conditionLabelRes[row][col]))
                            || getString(R.string.auto_reservation).equals(getString(conditionLabelRes[row][col]))
                            || getString(R.string.genre).equals(getString(conditionLabelRes[row][col]))) {
                            ((Button) cell.getChildAt(1)).setEnabled(false);
                        }
                    } else {
                        ((Button) cell.getChildAt(1)).setEnabled(true);
                    }
                    // Building the order button resets sort slots 6 and 7 for the current tab
                    // through updateConditionValues(0).
                    if (getString(R.string.search_order).equals(getString(conditionLabelRes[row][col]))) {
                        updateConditionValues(0);
                    }
                    ((Button) cell.getChildAt(1)).setCompoundDrawablesWithIntrinsicBounds(null, null, popupIcon, null);
                    ((Button) cell.getChildAt(1)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Taps within 500 ms of the last accepted tap are ignored.
                            if (!isClickAllowed()) {
                                return;
                            }
                            showSearchDialog(RecordListFragment.this, v, categoryIndex);
                        }
                    });
                }
            }
        }
    }

    static String[] getOptionNames(RecordListFragment fragment) {
        return fragment.optionNames;
    }

    static String[] getCrawlIds(RecordListFragment fragment) {
        return fragment.crawlIds;
    }

    static void removePendingItem(RecordListFragment fragment, RecordItem row) {
        fragment.removePendingItem(row);
    }

    /**
     * Loads the dialog-open arrow and tints it light gray with SRC_IN. One instance is placed on
     * every button of a table.
     */
    private Drawable createIconDrawable() {
        Drawable popupIcon = ContextCompat.getDrawable(getActivity(), R.drawable.dialog_open);
        popupIcon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.lightgray), PorterDuff.Mode.SRC_IN);
        return popupIcon;
    }

    static int[] getPrimaryOptionSelections(RecordListFragment fragment) {
        return fragment.primaryOptionSelections;
    }

    static int[] getTableButtonIds(RecordListFragment fragment) {
        return fragment.tableButtonIds;
    }

    static void showSearchPanel(RecordListFragment fragment, int categoryIndex) {
        fragment.showSearchPanel(categoryIndex);
    }

    static String[] getOptionKeys(RecordListFragment fragment) {
        return fragment.optionKeys;
    }

    static String[] getOptionValues(RecordListFragment fragment) {
        return fragment.optionValues;
    }

    static void updateFooterVisibility(RecordListFragment fragment, int visibility) {
        fragment.updateFooterVisibility(visibility);
    }

    // Shows the corporation footer inside the list, or the separate footer when the list does not fill the screen.
    private void updateFooterVisibility(final int visibility) {
        // visibility is really a tab index. 0, the program tab, shows the footer image and
        // boundary line, and any other value hides them.
        final int WHAT = 0;
        final int delayMillis = 200;
        // Returns while no adapter is set, because the posted check reads the adapter.
        if (resultList.getAdapter() == null) {
            return;
        }
        final Runnable action = new Runnable() {
            @Override
            public void run() {
                if (visibility == WHAT) {
                    getFooterLayout(RecordListFragment.this).findViewById(R.id.imageView).setVisibility(View.VISIBLE);
                    getFooterLayout(RecordListFragment.this).findViewById(R.id.footer_boundary_top).setVisibility(View.VISIBLE);
                    getLoadingFooter(RecordListFragment.this).findViewById(R.id.imageView).setVisibility(View.VISIBLE);
                    getLoadingFooter(RecordListFragment.this).findViewById(R.id.footer_boundary_top).setVisibility(View.VISIBLE);
                } else {
                    getFooterLayout(RecordListFragment.this).findViewById(R.id.imageView).setVisibility(View.GONE);
                    getFooterLayout(RecordListFragment.this).findViewById(R.id.footer_boundary_top).setVisibility(View.GONE);
                    getLoadingFooter(RecordListFragment.this).findViewById(R.id.imageView).setVisibility(View.GONE);
                    getLoadingFooter(RecordListFragment.this).findViewById(R.id.footer_boundary_top).setVisibility(View.GONE);
                }
                // When a footer has been added, the list's adapter counts it, so a count of 1 with
                // one footer means there are no data rows and the fixed footer shows.
                if ((getResultList(RecordListFragment.this).getAdapter().getCount() == 1)
                    && (getResultList(RecordListFragment.this).getFooterViewsCount() == 1)) {
                    getLoadingFooter(RecordListFragment.this).findViewById(R.id.corporation_view).setVisibility(View.GONE);
                    getLoadingFooter(RecordListFragment.this).findViewById(R.id.imageView).setVisibility(View.GONE);
                    getLoadingFooter(RecordListFragment.this).findViewById(R.id.footer_boundary_top).setVisibility(View.GONE);
                    getFooterLayout(RecordListFragment.this).setVisibility(View.VISIBLE);
                } else {
                    // Otherwise the visible range is compared with the row count, less the footer,
                    // to see whether every row is on screen.
                    setCurrentPosition(RecordListFragment.this, getResultList(RecordListFragment.this).getFirstVisiblePosition());
                    setLastTabIndex(RecordListFragment.this, getResultList(RecordListFragment.this).getLastVisiblePosition());
                    setDeviceIndex(RecordListFragment.this, getResultList(RecordListFragment.this).getAdapter().getCount());
                    if (getResultList(RecordListFragment.this).getChildAt(getLastTabIndex(RecordListFragment.this)) == getLoadingFooter(RecordListFragment.this)) {
                        setLastTabIndex(RecordListFragment.this, getLastTabIndex(RecordListFragment.this) - 1);
                    }
                    if (getResultList(RecordListFragment.this).getFooterViewsCount() != 0) {
                        setDeviceIndex(RecordListFragment.this, getDeviceIndex(RecordListFragment.this) - 1);
                    }
                    // When every row is visible, their total height decides. Example: with a list
                    // height of 1000 and a fixed footer of 200, rows spanning 900 exceed 800, so
                    // the footer stays in the list; rows spanning 700 leave room, so the fixed
                    // footer shows.
                    if (getDeviceIndex(RecordListFragment.this) - 1 <= getLastTabIndex(RecordListFragment.this) - getCurrentPosition(RecordListFragment.this)) {
                        View topChild = getResultList(RecordListFragment.this).getChildAt(WHAT);
                        View filterChild = getResultList(RecordListFragment.this).getChildAt(getLastTabIndex(RecordListFragment.this) - getCurrentPosition(RecordListFragment.this));
                        if ((topChild == null) || (filterChild == null)) {
                            getLoadingFooter(RecordListFragment.this).findViewById(R.id.corporation_view).setVisibility(View.GONE);
                            getLoadingFooter(RecordListFragment.this).findViewById(R.id.imageView).setVisibility(View.GONE);
                            getLoadingFooter(RecordListFragment.this).findViewById(R.id.footer_boundary_top).setVisibility(View.GONE);
                            getFooterLayout(RecordListFragment.this).setVisibility(View.VISIBLE);
                        } else if (filterChild.getBottom() - topChild.getTop()
                            > getResultList(RecordListFragment.this).getHeight() - getFooterLayout(RecordListFragment.this).getHeight()) {
                            getLoadingFooter(RecordListFragment.this).findViewById(R.id.corporation_view).setVisibility(View.VISIBLE);
                            getFooterLayout(RecordListFragment.this).setVisibility(View.GONE);
                        } else {
                            getLoadingFooter(RecordListFragment.this).findViewById(R.id.corporation_view).setVisibility(View.GONE);
                            getLoadingFooter(RecordListFragment.this).findViewById(R.id.imageView).setVisibility(View.GONE);
                            getLoadingFooter(RecordListFragment.this).findViewById(R.id.footer_boundary_top).setVisibility(View.GONE);
                            getFooterLayout(RecordListFragment.this).setVisibility(View.VISIBLE);
                        }
                    } else {
                        // When the rows run past the screen, the in-list footer shows its
                        // corporation view and the fixed footer is hidden.
                        getLoadingFooter(RecordListFragment.this).findViewById(R.id.corporation_view).setVisibility(View.VISIBLE);
                        getFooterLayout(RecordListFragment.this).setVisibility(View.GONE);
                    }
                    getResultList(RecordListFragment.this).invalidate();
                }
            }
        };
        // Runs 200 ms later and measures the list as it is at that moment.
        resultList.postDelayed(action, delayMillis);
    }

    static AlertDialog getActionDialog(RecordListFragment fragment) {
        return fragment.actionDialog;
    }

    static String[] getDefaultKeys(RecordListFragment fragment) {
        return fragment.defaultKeys;
    }

    static void setSearchIcons(RecordListFragment fragment) {
        fragment.setSearchIcons();
    }

    static MessageDialog getAdapterA(RecordListFragment fragment) {
        return fragment.adapterA;
    }

    static String[] getDefaultValues(RecordListFragment fragment) {
        return fragment.defaultValues;
    }

    static void updateSearchHint(RecordListFragment fragment, int categoryIndex) {
        fragment.updateSearchHint(categoryIndex);
    }

    /**
     * Builds the program tab's single condition row once; its buttons open
     * showSearchConditionDialog.
     */
    private void addConditionRows(View anchor) {
        Drawable popupIcon = createIconDrawable();
        if (conditionTable.getChildCount() >= 1) {
            return;
        }
        for (int row = 0; row < 1; row++) {
            getActivity().getLayoutInflater().inflate(R.layout.search_condition_talbe_row, conditionTable);
            TableRow rowView = (TableRow) conditionTable.getChildAt(row);
            for (int col = 0; col < rowView.getChildCount(); col++) {
                ViewGroup cell = (LinearLayout) rowView.getChildAt(col);
                ((TextView) cell.getChildAt(0)).setText(getString(broadcastTypeRes[row][col]));
                ((Button) cell.getChildAt(1)).setText(getString(allValueRes[row][col]));
                ((Button) cell.getChildAt(1)).setId(buttonIdsB[row][col]);
                ((Button) cell.getChildAt(1)).setCompoundDrawablesWithIntrinsicBounds(null, null, popupIcon, null);
                ((Button) cell.getChildAt(1)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isClickAllowed()) {
                            return;
                        }
                        showSearchConditionDialog(RecordListFragment.this, v);
                    }
                });
            }
        }
    }

    static int getSjisCharCount(RecordListFragment fragment) {
        return fragment.sjisCharCount;
    }

    static ImageView getPrevIcon(RecordListFragment fragment) {
        return fragment.prevIcon;
    }

    static void updateConditionValues(RecordListFragment fragment, int mode) {
        fragment.updateConditionValues(mode);
    }

    /**
     * Builds the three-row scene condition table once, like addTypeRowsA, for the rec tab
     * (category 1) or the channel tab. Its buttons open showSearchOptionDialog.
     */
    private void addTypeRowsB(View anchor, final int categoryIndex) {
        Drawable popupIcon = createIconDrawable();
        if (categoryIndex == 1) {
            if (sceneRecSearchCondition.getChildCount() >= 3) {
                return;
            }
        } else if (recordTable.getChildCount() >= 3) {
            return;
        }
        ViewGroup parent;
        for (int row = 0; row < 3; row++) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            if (categoryIndex == 1) {
                inflater.inflate(R.layout.search_condition_talbe_row, sceneRecSearchCondition);
                parent = sceneRecSearchCondition;
            } else {
                inflater.inflate(R.layout.search_condition_talbe_row, recordTable);
                parent = recordTable;
            }
            TableRow rowView = (TableRow) parent.getChildAt(row);
            for (int col = 0; col < rowView.getChildCount(); col++) {
                ViewGroup cell = (LinearLayout) rowView.getChildAt(col);
                String contentValue = getString(R.string.search_none);
                // The cell marked search_none keeps its button invisible.
                if (contentValue.equals(getString(searchTargetRes[row][col]))) {
                    ((Button) cell.getChildAt(1)).setVisibility(View.INVISIBLE);
                } else {
                    ((TextView) cell.getChildAt(0)).setText(getString(programPeriodRes[row][col]));
                    ((Button) cell.getChildAt(1)).setText(getString(searchTargetRes[row][col]));
                    ((Button) cell.getChildAt(1)).setId(buttonIdsC[row][col]);
                    ((Button) cell.getChildAt(1)).setCompoundDrawablesWithIntrinsicBounds(null, null, popupIcon, null);
                    ((Button) cell.getChildAt(1)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!isClickAllowed()) {
                                return;
                            }
                            showSearchOptionDialog(RecordListFragment.this, v, categoryIndex);
                        }
                    });
                }
            }
        }
    }

    static MessageDialog getAdapterB(RecordListFragment fragment) {
        return fragment.adapterB;
    }

    static void setActionDialog(RecordListFragment fragment, AlertDialog dialog) {
        fragment.actionDialog = dialog;
    }

    static void confirmAndDownload(RecordListFragment fragment, View cardView, Runnable callback) {
        fragment.confirmAndDownload(cardView, callback);
    }

    /**
     * Puts the search icon on the left and the close icon, scaled to 24 dp, on the right. Example:
     * at a density of 3.0 the close icon becomes 72 by 72 pixels. ImageDecoder needs API level 28,
     * and any failure leaves the drawables as they were.
     */
    private void setSearchIcons() {
        try {
            Drawable icon = ImageDecoder.decodeDrawable(ImageDecoder.createSource(getResources(), R.drawable.icon_search_m));
            BitmapDrawable closeIcon = (BitmapDrawable) ImageDecoder.decodeDrawable(ImageDecoder.createSource(getResources(), R.drawable.icon_search_close_m));
            Bitmap closeBitmap = closeIcon.getBitmap();
            int sizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
            Drawable scaled = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(closeBitmap, sizePx, sizePx, false));
            searchEdit.setCompoundDrawablesWithIntrinsicBounds(icon, null, scaled, null);
        } catch (Exception ignore) {
        }
    }

    static RelativeLayout getCrawlingLayout(RecordListFragment fragment) {
        return fragment.crawlingLayout;
    }

    static void setAdapterA(RecordListFragment fragment, MessageDialog dialog) {
        fragment.adapterA = dialog;
    }

    static void showMessage(RecordListFragment fragment, String message) {
        fragment.showCrawlingProgress(message);
    }

    /**
     * Builds the recorder choice from sceneItems, with an All entry first. Example: two entries
     * give three labels and three values. Slot 0 is All with an empty value; each other slot holds
     * the recorder's friendly name, or the not-registered text when the recorder is unknown, with
     * its title as the value.
     */
    private void loadDeviceList() {
        defaultKeys = new String[sceneItems.size() + 1];
        defaultValues = new String[sceneItems.size() + 1];
        defaultKeys[0] = getString(R.string.all);
        defaultValues[0] = "";
        for (int i = 0; i < sceneItems.size(); i++) {
            DeviceEntry entry = sceneItems.get(i);
            DeviceRecord device = application.findItemById(entry.deviceInfo.title);
            if ((device != null) && (device.session != null)) {
                defaultKeys[i + 1] = device.session.getFriendlyName();
            } else {
                defaultKeys[i + 1] = getString(R.string.not_registered_device);
            }
            defaultValues[i + 1] = entry.deviceInfo.title;
        }
    }

    static ArrayList getItemRefs(RecordListFragment fragment) {
        return fragment.itemRefs;
    }

    static void setAdapterB(RecordListFragment fragment, MessageDialog dialog) {
        fragment.adapterB = dialog;
    }
    /**
     * Receives the chosen quality value, or null when the chooser is cancelled.
     */
    interface ActionCallback  {
        void accept(String displaytype);
    }

    static void callShowDeleteDialog(RecordListFragment fragment, RecordItem item) {
        fragment.showDeleteDialog(item);
    }

    static DownloadTaskHandler getDownloadManager(RecordListFragment fragment) {
        return fragment.downloadManager;
    }

    static void setErrorDialog(RecordListFragment fragment, AlertDialog errorDialog) {
        fragment.errorDialog = errorDialog;
    }

    static void callShowEditTitleDialog(RecordListFragment fragment, RecordItem item) {
        fragment.showEditTitleDialog(item);
    }

    static RelativeLayout getBottomPanel(RecordListFragment fragment) {
        return fragment.bottomPanel;
    }

    static void setLoading(RecordListFragment fragment, boolean loading) {
        fragment.loading = loading;
    }

    static void editTitle(RecordListFragment fragment, RecordItem item, ActionCallback callback) {
        fragment.editTitle(item, callback);
    }

    static Handler getUiHandler(RecordListFragment fragment) {
        return fragment.uiHandler;
    }

    static void setCompact(RecordListFragment fragment, boolean isCompact) {
        fragment.isCompact = isCompact;
    }

    static void refreshView(RecordListFragment fragment) {
        fragment.refreshView();
    }

    static boolean isLoading(RecordListFragment fragment) {
        return fragment.loading;
    }

    static void setBusy(RecordListFragment fragment, boolean busy) {
        fragment.busy = busy;
    }

    static void refreshList(RecordListFragment fragment) {
        fragment.refreshList();
    }

    static boolean isCompactMode(RecordListFragment fragment) {
        return fragment.isCompact;
    }

    static void setLastUpdateTime(RecordListFragment fragment, long lastUpdateTime) {
        fragment.lastUpdateTime = lastUpdateTime;
    }

    static void callShowMessage(RecordListFragment fragment, String message) {
        fragment.showCrawlingProgress(message);
    }

    static boolean isBusy(RecordListFragment fragment) {
        return fragment.busy;
    }

    static void setPageCount(RecordListFragment fragment, int pageCount) {
        fragment.pageCount = pageCount;
    }

    static void setClickEnabled(boolean enabled) {
        clickEnabled = enabled;
    }

    static int getPageCount(RecordListFragment fragment) {
        return fragment.pageCount;
    }

    static void setDeviceIndex(RecordListFragment fragment, int deviceIndex) {
        fragment.deviceIndex2 = deviceIndex;
    }

    static int getDeviceIndex(RecordListFragment fragment) {
        return fragment.deviceIndex2;
    }

    static void setLoadOffset(RecordListFragment fragment, int loadOffset) {
        fragment.loadOffset = loadOffset;
    }

    /**
     * Copies pending dialog values into the request fields of the tab being rebuilt. Tab 1 reads
     * optionValues in scene mode and optionKeys otherwise; any other non-zero tab reads crawlIds
     * or optionNames. Tab 0 is skipped.
     */
    private void applySearchValues(int paramInt) {
        if (paramInt == 1)
        {
            if (isCompact)
            {
                channelCode = optionValues[0];
                sceneSecondKey = optionValues[1];
                sceneThirdKey = optionValues[2];
                sceneEnd = optionValues[3];
                endDate = optionValues[4];
            }
            else
            {
                firstSearchKey = optionKeys[0];
                periodType = optionKeys[1];
                orderType = optionKeys[2];
                channelKey = optionKeys[3];
                channelType = optionKeys[4];
                genreType = optionKeys[5];
                dateFilter = optionKeys[6];
                durationType = optionKeys[7];
            }
        }
        else if (paramInt != 0)
        {
            if (isCompact)
            {
                channelCode = crawlIds[0];
                sceneSecondKey = crawlIds[1];
                sceneThirdKey = crawlIds[2];
                sceneEnd = crawlIds[3];
                endDate = crawlIds[4];
            }
            else
            {
                firstSearchKey = optionNames[0];
                periodType = optionNames[1];
                orderType = optionNames[2];
                channelKey = optionNames[3];
                channelType = optionNames[4];
                genreType = optionNames[5];
                dateFilter = optionNames[6];
                durationType = optionNames[7];
            }
        }
    }

    /**
     * Shows the program hint on tab 0, the scene hint on other tabs in scene mode, and the general
     * hint otherwise. It does nothing before the search box exists.
     */
    private void updateSearchHint(int paramInt) {
        if (searchEdit == null) {
            return;
        }
        int i = R.string.allreclist_search_hint;
        if (paramInt == 0) {
            i = R.string.allreclist_program_search_hint;
        } else if (isCompact) {
            i = R.string.allreclist_scene_search_hint;
        }
        searchEdit.setHint(i);
    }

    // Sets the sort key and sort order for the chosen order option on the current tab
    private void updateConditionValues(int paramInt) {
        // Maps the chosen order row to a sort key and order: 0 is date ascending, 1 date
        // descending, 2 title ascending and 3 title descending. Tab 1 writes optionKeys slots 6
        // and 7, other tabs write optionNames, and any other value changes nothing.
        switch (paramInt) {
            case 2:
                if (tabHost.getCurrentTab() == 1) {
                    optionKeys[6] = RecordListRequest.SORT_KEY_TITLE;
                    optionKeys[7] = RecordListRequest.SORT_ORDER_ASC;
                    return;
                }
                optionNames[6] = RecordListRequest.SORT_KEY_TITLE;
                optionNames[7] = RecordListRequest.SORT_ORDER_ASC;
                return;
            case 3:
                if (tabHost.getCurrentTab() == 1) {
                    optionKeys[6] = RecordListRequest.SORT_KEY_TITLE;
                    optionKeys[7] = RecordListRequest.SORT_ORDER_DESC;
                    return;
                }
                optionNames[6] = RecordListRequest.SORT_KEY_TITLE;
                optionNames[7] = RecordListRequest.SORT_ORDER_DESC;
                return;
            case 0:
                if (tabHost.getCurrentTab() == 1) {
                    optionKeys[6] = RecordListRequest.SORT_KEY_DATE;
                    optionKeys[7] = RecordListRequest.SORT_ORDER_ASC;
                    return;
                }
                optionNames[6] = RecordListRequest.SORT_KEY_DATE;
                optionNames[7] = RecordListRequest.SORT_ORDER_ASC;
                return;
            case 1:
                if (tabHost.getCurrentTab() == 1) {
                    optionKeys[6] = RecordListRequest.SORT_KEY_DATE;
                    optionKeys[7] = RecordListRequest.SORT_ORDER_DESC;
                    return;
                }
                optionNames[6] = RecordListRequest.SORT_KEY_DATE;
                optionNames[7] = RecordListRequest.SORT_ORDER_DESC;
                return;
        }
    }

    /**
     * Two-step copy-once confirmation run on the UI thread. The second dialog opens only after the
     * first is confirmed, and callback runs only after both are confirmed; cancelling either step
     * makes paramBtn clickable again.
     */
    private void confirmAndDownload(final View paramBtn, final Runnable callback) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // An open first dialog blocks a second request.
                if (getAdapterA(RecordListFragment.this) != null) {
                    return;
                }
                setAdapterA(RecordListFragment.this, new MessageDialog(getActivity(),
                        getString(R.string.alert_download_copyonce_content),
                        new MessageDialog.MessageDialogListener() {
                            public void onCancel() {
                                paramBtn.setClickable(true);
                                setAdapterA(RecordListFragment.this, null);
                            }

                            public void onConfirm() {
                                setAdapterA(RecordListFragment.this, null);
                                setAdapterB(RecordListFragment.this, new MessageDialog(getActivity(),
                                        getString(R.string.alert_confirm_download_copyonce_content),
                                        new MessageDialog.MessageDialogListener() {
                                            public void onCancel() {
                                                paramBtn.setClickable(true);
                                                setAdapterB(RecordListFragment.this, null);
                                            }

                                            public void onConfirm() {
                                                setAdapterB(RecordListFragment.this, null);
                                                callback.run();
                                            }
                                        }));
                                getAdapterB(RecordListFragment.this).show();
                            }
                        }));
                getAdapterA(RecordListFragment.this).show();
            }
        });
    }

    /**
     * Shows paramString in the crawl bar, or the default error text when it is null. Setting
     * clickEnabled makes the next crawl step wait 3000 ms and keeps the bar visible at the end.
     */
    private void showCrawlingProgress(String paramString) {
        clickEnabled = true;
        if (paramString != null)
            ((TextView) crawlingLayout.findViewById(R.id.wal_crawling_progress)).setText(paramString);
        else
            ((TextView) crawlingLayout.findViewById(R.id.wal_crawling_progress)).setText(R.string.crawling_default_error_message);
        crawlingLayout.invalidate();
    }

    /**
     * actionDialog holds the open dialog. OK hands the item to DeleteConfirmListener. Cancel and
     * backing out both clear the held dialog, so later checks find none open.
     */
    private void showDeleteDialog(RecordItem item) {
        // DeleteConfirmListener receives the fragment and the row to delete.
        actionDialog = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.confirm_delete_content)
                .setPositiveButton(R.string.ok, new DeleteConfirmListener(this, item))
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface paramAnonymousDialogInterface,
                                    int paramAnonymousInt) {
                                getActionDialog(RecordListFragment.this).dismiss();
                                setDialog(RecordListFragment.this, null);
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface paramAnonymousDialogInterface) {
                        setDialog(RecordListFragment.this, null);
                    }
                }).show();
    }

    /**
     * Opens the single-choice list for a rec or channel condition button. The button id picks the
     * labels, the values and field_id, the slot in the chosen-row arrays; for example, button_4
     * uses slot 3 and lists the fetched recorders when any are loaded. An id with no case keeps
     * field_id 0 and the arrays already held.
     */
    private void showSearchDialog(View view, int mode) {
        if (!isActive()) {
            return;
        }
        final int id = view.getId();
        final Button button = (Button) view;
        int field_id = 0;
        switch (id) {
            case R.id.reclist_search_conditions_button_1:
                defaultKeys = getResources().getStringArray(R.array.search_type_label);
                defaultValues = getResources().getStringArray(R.array.search_type_value);
                break;
            case R.id.reclist_search_conditions_button_2:
                defaultKeys = getResources().getStringArray(R.array.broadcast_type_label);
                defaultValues = getResources().getStringArray(R.array.broadcast_type_value);
                field_id = 1;
                break;
            case R.id.reclist_search_conditions_button_3:
                field_id = 2;
                defaultKeys = getResources().getStringArray(R.array.view_unview_label);
                defaultValues = getResources().getStringArray(R.array.view_unview_value);
                break;
            case R.id.reclist_search_conditions_button_4:
                field_id = 3;

                if (sceneItems.size() == 0) {
                    defaultKeys = getResources().getStringArray(R.array.search_device_label);
                    defaultValues = getResources().getStringArray(R.array.search_device_value);
                } else {
                    loadDeviceList();
                }
                break;
            case R.id.reclist_search_conditions_button_5:
                field_id = 4;
                defaultKeys = getResources().getStringArray(R.array.auto_reservation_label);
                defaultValues = getResources().getStringArray(R.array.auto_reservation_value);
                break;
            case R.id.reclist_search_conditions_button_6:
                field_id = 5;
                defaultKeys = getResources().getStringArray(R.array.genre_label);
                defaultValues = getResources().getStringArray(R.array.genre_value);
                break;
            case R.id.reclist_search_conditions_button_7:
                field_id = 6;
                defaultKeys = getResources().getStringArray(R.array.search_order_label);
                defaultValues = getResources().getStringArray(R.array.search_order_value);
                break;
            default:
                break;
        }

        AlertDialog.Builder dialog;
        // Mode 1 preselects from primarySearchSelections and stores into the primary arrays. Any other mode
        // preselects from secondarySearchSelections and stores into the secondary arrays. The stored index has to
        // be a valid position in the list being shown.
        if (mode == 1) {
            dialog = new AlertDialog.Builder(getActivity()).setSingleChoiceItems(defaultKeys, primarySearchSelections[field_id],
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                            button.setText(getDefaultKeys(RecordListFragment.this)[paramAnonymousInt]);
                            switch (id) {
                                case R.id.reclist_search_conditions_button_1:
                                    getOptionKeys(RecordListFragment.this)[0] = getDefaultValues(RecordListFragment.this)[paramAnonymousInt];
                                    getPrimarySearchSelections(RecordListFragment.this)[0] = paramAnonymousInt;
                                    break;
                                case R.id.reclist_search_conditions_button_2:
                                    getOptionKeys(RecordListFragment.this)[1] = getDefaultValues(RecordListFragment.this)[paramAnonymousInt];
                                    getPrimarySearchSelections(RecordListFragment.this)[1] = paramAnonymousInt;
                                    break;
                                case R.id.reclist_search_conditions_button_3:
                                    getOptionKeys(RecordListFragment.this)[2] = getDefaultValues(RecordListFragment.this)[paramAnonymousInt];
                                    getPrimarySearchSelections(RecordListFragment.this)[2] = paramAnonymousInt;
                                    break;
                                case R.id.reclist_search_conditions_button_4:
                                    getOptionKeys(RecordListFragment.this)[3] = getDefaultValues(RecordListFragment.this)[paramAnonymousInt];
                                    getPrimarySearchSelections(RecordListFragment.this)[3] = paramAnonymousInt;
                                    break;
                                case R.id.reclist_search_conditions_button_5:
                                    getOptionKeys(RecordListFragment.this)[4] = getDefaultValues(RecordListFragment.this)[paramAnonymousInt];
                                    getPrimarySearchSelections(RecordListFragment.this)[4] = paramAnonymousInt;
                                    break;
                                case R.id.reclist_search_conditions_button_6:
                                    getOptionKeys(RecordListFragment.this)[5] = getDefaultValues(RecordListFragment.this)[paramAnonymousInt];
                                    getPrimarySearchSelections(RecordListFragment.this)[5] = paramAnonymousInt;
                                    break;
                                case R.id.reclist_search_conditions_button_7:
                                    // The order button stores no value from defaultValues;
                                    // updateConditionValues turns the chosen row into a sort key
                                    // and order.
                                    updateConditionValues(RecordListFragment.this, paramAnonymousInt);
                                    getPrimarySearchSelections(RecordListFragment.this)[6] = paramAnonymousInt;
                                    break;
                                default:
                                    break;
                            }
                            paramAnonymousDialogInterface.dismiss();
                        }
                    });
        } else {
            dialog = new AlertDialog.Builder(getActivity()).setSingleChoiceItems(defaultKeys, secondarySearchSelections[field_id],
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                            button.setText(getDefaultKeys(RecordListFragment.this)[paramAnonymousInt]);
                            switch (id) {
                                case R.id.reclist_search_conditions_button_1:
                                    getOptionNames(RecordListFragment.this)[0] = getDefaultValues(RecordListFragment.this)[paramAnonymousInt];
                                    getSecondarySearchSelections(RecordListFragment.this)[0] = paramAnonymousInt;
                                    break;
                                case R.id.reclist_search_conditions_button_2:
                                    getOptionNames(RecordListFragment.this)[1] = getDefaultValues(RecordListFragment.this)[paramAnonymousInt];
                                    getSecondarySearchSelections(RecordListFragment.this)[1] = paramAnonymousInt;
                                    break;
                                case R.id.reclist_search_conditions_button_3:
                                    getOptionNames(RecordListFragment.this)[2] = getDefaultValues(RecordListFragment.this)[paramAnonymousInt];
                                    getSecondarySearchSelections(RecordListFragment.this)[2] = paramAnonymousInt;
                                    break;
                                case R.id.reclist_search_conditions_button_4:
                                    getOptionNames(RecordListFragment.this)[3] = getDefaultValues(RecordListFragment.this)[paramAnonymousInt];
                                    getSecondarySearchSelections(RecordListFragment.this)[3] = paramAnonymousInt;
                                    break;
                                case R.id.reclist_search_conditions_button_5:
                                    getOptionNames(RecordListFragment.this)[4] = getDefaultValues(RecordListFragment.this)[paramAnonymousInt];
                                    getSecondarySearchSelections(RecordListFragment.this)[4] = paramAnonymousInt;
                                    break;
                                case R.id.reclist_search_conditions_button_6:
                                    getOptionNames(RecordListFragment.this)[5] = getDefaultValues(RecordListFragment.this)[paramAnonymousInt];
                                    getSecondarySearchSelections(RecordListFragment.this)[5] = paramAnonymousInt;
                                    break;
                                case R.id.reclist_search_conditions_button_7:
                                    updateConditionValues(RecordListFragment.this, paramAnonymousInt);
                                    getSecondarySearchSelections(RecordListFragment.this)[6] = paramAnonymousInt;
                                    break;
                                default:
                                    break;
                            }
                            paramAnonymousDialogInterface.dismiss();
                        }
                    });
        }
        dialog.show();
    }

    /**
     * Opens the title editor prefilled with the row's startTimeText. The OK button's listener is
     * replaced after show, so EditTitleConfirmListener decides whether the dialog closes, and the
     * watcher keeps OK disabled while the field is empty.
     */
    private void showEditTitleDialog(RecordItem item) {
        LayoutInflater inflater = getActivity().getLayoutInflater();

        LinearLayout layout = (LinearLayout) inflater
                .inflate(R.layout.dialog_edittitle, null);

        final EditText editText = (EditText) layout.findViewById(R.id.edittitle);
        final TextView textView = (TextView) layout.findViewById(R.id.edit_title_error_message);
        editText.setText(item.item.startTimeText);

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == false) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);

                } else {
                    // When the field gains focus, the dialog window is asked to keep the keyboard
                    // visible.
                    if (getActionDialog(RecordListFragment.this) != null) {
                        getActionDialog(RecordListFragment.this).getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            }
        });
        // This watcher is added after the initial setText, so prefilling the field cannot call
        // getActionDialog before the dialog is built. It turns OK off while the field is empty and back
        // on once it has any text.
        editText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (s.toString().length() == 0) {
                    getActionDialog(RecordListFragment.this).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    getActionDialog(RecordListFragment.this).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                }

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        actionDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.confirm_edit_title)
                .setView(layout)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface paramAnonymousDialogInterface,
                                    int paramAnonymousInt) {
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                                        Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(editText.getWindowToken(),
                                        InputMethodManager.HIDE_NOT_ALWAYS);

                                getActionDialog(RecordListFragment.this).dismiss();
                                setDialog(RecordListFragment.this, null);
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface paramAnonymousDialogInterface) {
                        setDialog(RecordListFragment.this, null);
                    }
                }).show();

        // getButton returns the button only after show, which is why this line comes after it.
        Button button = actionDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setOnClickListener(new EditTitleConfirmListener(this, editText, textView, item));
    }

    /**
     * Shows one non-cancelable web dialog, turning newlines into <BR> for its HTML text, so
     * message must be non-null. Messages that arrive while a dialog is open are dropped, and OK
     * clears errorDialog for the next one.
     */
    private void showErrorDialog(String content, String message) {
        if (!isActive()) {
            return;
        }
        if (this.errorDialog == null) {
            WebDialogBuilder webDialogBuilder = new WebDialogBuilder(getActivity());
            webDialogBuilder.setContent(content, message.replace("\n", "<BR>"));
            webDialogBuilder.setCancelable(false);
            webDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new Runnable() {
                @Override
                public void run() {
                    RecordListFragment.setErrorDialog(RecordListFragment.this, null);
                }});
            this.errorDialog = (AlertDialog) webDialogBuilder.build();
            this.errorDialog.show();
        }
    }

    /**
     * Replaces the channel tab's message with a notice containing a link. b is true when no
     * recorder supports scene search and false when the chosen recorder does not;
     * LinkMovementMethod makes the anchor in the text tappable.
     */
    private void showNotRegisteredMessage(boolean b) {
        this.emptyContainer.setVisibility(View.INVISIBLE);
        // Removing and re-adding the view places it last in conditionLayout.
        this.conditionLayout.removeView(this.messageView);
        final Spanned html = AppUtils.toSpanned(b ? this.getString(R.string.not_registration_channel_device, this.getString(R.string.all_exported_contents_list_device_not_registered_ataghead), this.getString(R.string.all_exported_contents_list_device_not_registered_atagtail)) : this.getString(R.string.not_selected_channel_device, this.getString(R.string.all_exported_contents_list_device_not_registered_ataghead), this.getString(R.string.all_exported_contents_list_device_not_registered_atagtail)));
        this.messageView.setMovementMethod(LinkMovementMethod.getInstance());
        this.messageView.setText(html);
        this.messageView.setVisibility(View.VISIBLE);
        this.conditionLayout.addView(this.messageView);
    }

    /**
     * Shows the error dialog directly on the main thread and otherwise posts it to the activity's
     * UI thread. When there is no activity, the message is dropped.
     */
    private void showMessage(final String s, final String value) {
        if (isMainThread()) {
            this.showErrorDialog(s, value);
        } else if (this.getActivity() != null) {
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RecordListFragment.showErrorDialog(RecordListFragment.this, s, value);
                }});
        }
    }

    /**
     * Opens the quality chooser for recItem. Every exit clears actionDialog and calls actionCallback
     * exactly once.
     */
    private void editTitle(RecordItem recItem, ActionCallback actionCallback) {
        // When a tracked dialog is already showing, nothing opens.
        if (this.actionDialog == null || !this.actionDialog.isShowing()) {
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The row's recorder supplies the quality labels and values.
                    final OptionList optionList = RecordListFragment.this.application.findDevice(recItem.item.programId);
                    final AlertDialog.Builder alertDialog_Builder = new AlertDialog.Builder(RecordListFragment.this.getActivity());
                    final View inflate = (LinearLayout) RecordListFragment.this.getActivity().getLayoutInflater().inflate(R.layout.dialog_quality, null);
                    RecordListFragment.setActionDialog(RecordListFragment.this, alertDialog_Builder.setView(inflate).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialogInterface) {
                            RecordListFragment.setDialog(RecordListFragment.this, null);
                            actionCallback.accept(null);
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int n) {
                                RecordListFragment.getActionDialog(RecordListFragment.this).dismiss();
                                RecordListFragment.setDialog(RecordListFragment.this, null);
                                actionCallback.accept(null);
                            }
                        }).create());
                    final TextView t720p1500View = (TextView) inflate.findViewById(R.id.quality_T720P1500);
                    inflate.findViewById(R.id.quality_T720P1500).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            RecordListFragment.getActionDialog(RecordListFragment.this).dismiss();
                            RecordListFragment.setDialog(RecordListFragment.this, null);
                            // Each quality entry passes the recorder's value for a fixed id: 3, 1,
                            // 4 and 5 from top to bottom.
                            final String certificate = optionList.getValueById(3);
                            actionCallback.accept(certificate);
                        }
                    });
                    String t720p1500Label;
                    int t720p1500Visibility;
                    // An entry whose label is null is hidden, so only the qualities the recorder
                    // offers are listed.
                    if ((t720p1500Label = optionList.getLabelById(3)) != null) {
                        t720p1500View.setText(t720p1500Label);
                        t720p1500Visibility = View.VISIBLE;
                    } else {
                        t720p1500Visibility = View.GONE;
                    }
                    t720p1500View.setVisibility(t720p1500Visibility);
                    final TextView tvga1500View = (TextView) inflate.findViewById(R.id.quality_TVGA1500);
                    tvga1500View.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            RecordListFragment.getActionDialog(RecordListFragment.this).dismiss();
                            RecordListFragment.setDialog(RecordListFragment.this, null);
                            final String certificate = optionList.getValueById(1);
                            actionCallback.accept(certificate);
                        }
                    });
                    String tvga1500Label;
                    int tvga1500Visibility;
                    if ((tvga1500Label = optionList.getLabelById(1)) != null) {
                        tvga1500View.setText(tvga1500Label);
                        tvga1500Visibility = View.VISIBLE;
                    } else {
                        tvga1500Visibility = View.GONE;
                    }
                    tvga1500View.setVisibility(tvga1500Visibility);
                    final TextView tvga650View = (TextView) inflate.findViewById(R.id.quality_TVGA650);
                    tvga650View.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            RecordListFragment.getActionDialog(RecordListFragment.this).dismiss();
                            RecordListFragment.setDialog(RecordListFragment.this, null);
                            final String certificate = optionList.getValueById(4);
                            actionCallback.accept(certificate);
                        }
                    });
                    String tvga650Label;
                    int tvga650Visibility;
                    if ((tvga650Label = optionList.getLabelById(4)) != null) {
                        tvga650View.setText(tvga650Label);
                        tvga650Visibility = View.VISIBLE;
                    } else {
                        tvga650Visibility = View.GONE;
                    }
                    tvga650View.setVisibility(tvga650Visibility);
                    final TextView tqvga150View = (TextView) inflate.findViewById(R.id.quality_TQVGA150);
                    tqvga150View.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            RecordListFragment.getActionDialog(RecordListFragment.this).dismiss();
                            RecordListFragment.setDialog(RecordListFragment.this, null);
                            final String certificate = optionList.getValueById(5);
                            actionCallback.accept(certificate);
                        }
                    });
                    String tqvga150Label;
                    int tqvga150Visibility;
                    if ((tqvga150Label = optionList.getLabelById(5)) != null) {
                        tqvga150View.setText(tqvga150Label);
                        tqvga150Visibility = View.VISIBLE;
                    } else {
                        tqvga150Visibility = View.GONE;
                    }
                    tqvga150View.setVisibility(tqvga150Visibility);
                    RecordListFragment.getActionDialog(RecordListFragment.this).show();
                }});

        }
    }

    /**
     * Opens the single-choice list for a scene condition button. The id picks the labels, the
     * values and the slot index; for example, button_3 uses slot 2 and lists the fetched recorders
     * when any are loaded. An id with no case keeps slot 0 and the arrays already held.
     */
    private void showSearchOptionDialog(final View view, int n) {
        if (!this.isActive()) {
            return;
        }
        final int id = view.getId();
        int index = 0;
        final Button button = (Button) view;
        switch (id) {
            case R.id.reclist_search_conditions_button_1: {
                this.defaultKeys = this.getResources().getStringArray(R.array.search_target_label);
                this.defaultValues = this.getResources().getStringArray(R.array.search_target_value);
                break;
            }
            case R.id.reclist_search_conditions_button_2: {
                this.defaultKeys = this.getResources().getStringArray(R.array.search_period_label);
                this.defaultValues = this.getResources().getStringArray(R.array.search_period_value);
                index = 1;
                break;
            }
            case R.id.reclist_search_conditions_button_3: {
                index = 2;
                if (this.sceneItems.size() == 0) {
                    this.defaultKeys = this.getResources().getStringArray(R.array.search_device_label);
                    this.defaultValues = this.getResources().getStringArray(R.array.search_device_value);
                    break;
                }
                this.loadDeviceList();
                break;
            }
            case R.id.reclist_search_conditions_button_4: {
                index = 3;
                this.defaultKeys = this.getResources().getStringArray(R.array.search_sceneType_label);
                this.defaultValues = this.getResources().getStringArray(R.array.search_sceneType_value);
                break;
            }
            case R.id.reclist_search_conditions_button_5: {
                index = 4;
                this.defaultKeys = this.getResources().getStringArray(R.array.genre_scene_label);
                this.defaultValues = this.getResources().getStringArray(R.array.genre_scene_value);
                break;
            }
        }
        // When n is 1, primaryOptionSelections gives the preselected row, and the choice goes to getOptionValues
        // and getPrimaryOptionSelections.
        if (n == 1) {
            new AlertDialog.Builder(this.getActivity()).setSingleChoiceItems(this.defaultKeys, this.primaryOptionSelections[index], new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialogInterface, final int n) {
                    button.setText(RecordListFragment.getDefaultKeys(RecordListFragment.this)[n]);
                    switch (id) {
                        case R.id.reclist_search_conditions_button_1: {
                            RecordListFragment.getOptionValues(RecordListFragment.this)[0] = RecordListFragment.getDefaultValues(RecordListFragment.this)[n];
                            RecordListFragment.getPrimaryOptionSelections(RecordListFragment.this)[0] = n;
                            break;
                        }
                        case R.id.reclist_search_conditions_button_2: {
                            RecordListFragment.getOptionValues(RecordListFragment.this)[1] = RecordListFragment.getDefaultValues(RecordListFragment.this)[n];
                            RecordListFragment.getPrimaryOptionSelections(RecordListFragment.this)[1] = n;
                            break;
                        }
                        case R.id.reclist_search_conditions_button_3: {
                            RecordListFragment.getOptionValues(RecordListFragment.this)[2] = RecordListFragment.getDefaultValues(RecordListFragment.this)[n];
                            RecordListFragment.getPrimaryOptionSelections(RecordListFragment.this)[2] = n;
                            break;
                        }
                        case R.id.reclist_search_conditions_button_4: {
                            RecordListFragment.getOptionValues(RecordListFragment.this)[3] = RecordListFragment.getDefaultValues(RecordListFragment.this)[n];
                            RecordListFragment.getPrimaryOptionSelections(RecordListFragment.this)[3] = n;
                            break;
                        }
                        case R.id.reclist_search_conditions_button_5: {
                            RecordListFragment.getOptionValues(RecordListFragment.this)[4] = RecordListFragment.getDefaultValues(RecordListFragment.this)[n];
                            RecordListFragment.getPrimaryOptionSelections(RecordListFragment.this)[4] = n;
                            break;
                        }
                    }
                    dialogInterface.dismiss();
                }
            }).show();
            return;
        }
        // For any other n, secondaryOptionSelections gives the preselected row, and the choice goes to getCrawlIds
        // and getSecondaryOptionSelections.
        new AlertDialog.Builder(this.getActivity()).setSingleChoiceItems(this.defaultKeys, this.secondaryOptionSelections[index], new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int n) {
                button.setText(RecordListFragment.getDefaultKeys(RecordListFragment.this)[n]);
                switch (id) {
                    case R.id.reclist_search_conditions_button_1: {
                        RecordListFragment.getCrawlIds(RecordListFragment.this)[0] = RecordListFragment.getDefaultValues(RecordListFragment.this)[n];
                        RecordListFragment.getSecondaryOptionSelections(RecordListFragment.this)[0] = n;
                        break;
                    }
                    case R.id.reclist_search_conditions_button_2: {
                        RecordListFragment.getCrawlIds(RecordListFragment.this)[1] = RecordListFragment.getDefaultValues(RecordListFragment.this)[n];
                        RecordListFragment.getSecondaryOptionSelections(RecordListFragment.this)[1] = n;
                        break;
                    }
                    case R.id.reclist_search_conditions_button_3: {
                        RecordListFragment.getCrawlIds(RecordListFragment.this)[2] = RecordListFragment.getDefaultValues(RecordListFragment.this)[n];
                        RecordListFragment.getSecondaryOptionSelections(RecordListFragment.this)[2] = n;
                        break;
                    }
                    case R.id.reclist_search_conditions_button_4: {
                        RecordListFragment.getCrawlIds(RecordListFragment.this)[3] = RecordListFragment.getDefaultValues(RecordListFragment.this)[n];
                        RecordListFragment.getSecondaryOptionSelections(RecordListFragment.this)[3] = n;
                        break;
                    }
                    case R.id.reclist_search_conditions_button_5: {
                        RecordListFragment.getCrawlIds(RecordListFragment.this)[4] = RecordListFragment.getDefaultValues(RecordListFragment.this)[n];
                        RecordListFragment.getSecondaryOptionSelections(RecordListFragment.this)[4] = n;
                        break;
                    }
                }
                dialogInterface.dismiss();
            }
        }).show();
    }

    /**
     * Opens the program tab's choice list. Its clicks write broadcastType or currentSortKey
     * directly, so no applySearchValues step is needed before the search.
     */
    private void showSearchConditionDialog(View view) {
        if (!this.isActive()) {
            return;
        }
        final int id = view.getId();
        final Button button = (Button) view;
        int n = 0;
        switch (id) {
            case R.id.reclist_search_conditions_button_1: {
                this.defaultKeys = this.getResources().getStringArray(R.array.broadcast_type_label);
                this.defaultValues = this.getResources().getStringArray(R.array.broadcast_type_value);
                break;
            }
            case R.id.reclist_search_conditions_button_2: {
                this.defaultKeys = this.getResources().getStringArray(R.array.genre_label);
                this.defaultValues = this.getResources().getStringArray(R.array.genre_value);
                n = 1;
                break;
            }
        }
        // conditionSelections[n] is the preselected row. With an unmatched id, n stays 0.
        new AlertDialog.Builder(this.getActivity()).setSingleChoiceItems(this.defaultKeys, this.conditionSelections[n], new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int n) {
                button.setText(RecordListFragment.getDefaultKeys(RecordListFragment.this)[n]);
                switch (id) {
                    case R.id.reclist_search_conditions_button_1: {
                        RecordListFragment.this.broadcastType = RecordListFragment.getDefaultValues(RecordListFragment.this)[n];
                        RecordListFragment.getConditionSelections(RecordListFragment.this)[0] = n;
                        break;
                    }
                    case R.id.reclist_search_conditions_button_2: {
                        RecordListFragment.this.currentSortKey = RecordListFragment.getDefaultValues(RecordListFragment.this)[n];
                        RecordListFragment.getConditionSelections(RecordListFragment.this)[1] = n;
                        break;
                    }
                }
                dialogInterface.dismiss();
            }
        }).show();
    }

    /**
     * Starts a crawl on one device. Result 1 with status OK starts polling with the returned
     * transaction id, and any other reply shows its error_msg or the default text and moves on to
     * the next device. Result 2 shows the default text and moves on; result 3 ends the whole
     * crawl.
     */
    private void requestCrawl(String deviceId) {
        callbackA = new DigaApiClient.StatusCallback() {
            @Override
            public void onResult(int errorCode, JSONObject jObject) {
                String value = null;
                switch (errorCode) {
                    case 1:
                        try {
                            if ("OK".equals(jObject.getString("status"))) {
                                String transactionId = jObject.getString("tranId");
                                RecordListFragment.callPollCrawlingProgress(RecordListFragment.this, transactionId);
                                return;
                            } else if (jObject.has("error_msg")) {
                                value = jObject.getString("error_msg");
                            }
                            // value stays null when the reply has no error_msg, which makes the
                            // crawl bar show the default text.
                            RecordListFragment.showMessage(RecordListFragment.this, value);
                            RecordListFragment.refreshView(RecordListFragment.this);
                        } catch (Exception ex) {
                            RecordListFragment.refreshView(RecordListFragment.this);
                        }
                        break;
                    case 2:
                        RecordListFragment.showMessage(RecordListFragment.this, null);
                        RecordListFragment.refreshView(RecordListFragment.this);
                        break;
                    case 3:
                        RecordListFragment.endCrawling(RecordListFragment.this);
                        break;
                }
            }
        };
        cachedPage = this.searchService.startJsonRequest(deviceId, callbackA);
    }

    /**
     * Crawls entries one by one from crawlPage. When getProgramNameAt returns null, the sequence
     * ends with endCrawling.
     */
    private void refreshList() {
        // The icon stays disabled until endCrawling.
        this.crawlIcon.setEnabled(false);
        String programName = getProgramNameAt(crawlPage);
        if (programName != null) {
            // crawlPage advances before the request, so the next refreshList moves on to the
            // following device.
            this.crawlPage
            ++;
            this.clickEnabled = false;
            // findItemById must find the device with a session, since its friendly name is read
            // here.
            String devices = getString(R.string.wal_crawling_device, this.application.findItemById(programName).session.getFriendlyName());
            String progress = getString(R.string.wal_crawling_progress, "0%");
            ((TextView) this.crawlingLayout.findViewById(R.id.wal_crawling_message)).setText(devices);
            ((TextView) this.crawlingLayout.findViewById(R.id.wal_crawling_progress)).setText(progress);
           this.showWithAnimation(this.crawlingLayout);
            this.requestCrawl(programName);
            return;
        }
        this.endCrawling();
    }
    /**
     * Registers the row so onTaskUpdated can find it.
     */
    private void addWeakItem(final RecordItem recItem) {
        if (this.itemRefs.contains(recItem)) {
            return;
        }
        this.itemRefs.add(new WeakReference<RecordItem>(recItem));
    }

    /**
     * Schedules the next crawl step 3000 ms after an error was shown, and 1000 ms otherwise.
     * Nothing is scheduled once the fragment is inactive.
     */
    private void refreshView() {
        if (!this.isActive()) {
            return;
        }
        long n;
        if (this.clickEnabled) {
            n = 3000;
        }
        else {
            n = 1000;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                RecordListFragment.refreshList(RecordListFragment.this);
            }
        }, n);
    }

    static void setCurrentPosition(RecordListFragment fragment, int position) {
        fragment.currentPosition = position;
    }

    static int getCurrentPosition(RecordListFragment fragment) {
        return fragment.currentPosition;
    }

    static void setLastTabIndex(RecordListFragment fragment, int index) {
        fragment.lastTabIndex = index;
    }

    static int getLastTabIndex(RecordListFragment fragment) {
        return fragment.lastTabIndex;
    }

    static void setBroadcastType(RecordListFragment fragment, String type) {
        fragment.broadcastType = type;
    }

    static MOJApplication getMojApplication(RecordListFragment fragment) {
        return fragment.application;
    }

    static void setCurrentSortKey(RecordListFragment fragment, String key) {
        fragment.currentSortKey = key;
    }

    /**
     * Adds a swiped recording or channel to watch later; any other type returns before the loading
     * dialog appears. The dialog is dismissed when the reply arrives, whatever the reply is.
     */
    private void addToWatchLater(MediaItem item) {
        String model;
        // request type: "0" for a recording, "1" for a channel
        if (item.type.equals("rec")) {
            model = "0";
        } else {
            if (item.type.equals("channel")) {
                model = "1";
            } else return;
        }
        final LoadingDialog dialog = new LoadingDialog(getActivity());

        dialog.show();

        // position must be a decimal integer string or parseInt throws NumberFormatException;
        // negative numbers are sent as 0.
        int n = Integer.parseInt(item.position);
        if (n < 0) n = 0;

        searchService.addWatchLater(model, item.requestId, item.title, n,
                item.deviceId, new DigaApiClient.JsonCallback() {
                    @Override
                    public void onResponse(int status, JSONObject response) {
                        dialog.dismiss();
                        String errorMsg = null;
                        if (status == 1) {
                            try {
                                String s = response.getString("status");
                                if (s.equals("OK")) {
                                    if (response.has("watchlater_msg")) {
                                        errorMsg = response.getString("watchlater_msg");
                                    }
                                } else {
                                    // getString throws when error_code is missing, which lands in
                                    // the catch and shows the generic failure text.
                                    response.getString("error_code");
                                    errorMsg = response.getString("error_msg");

                                    if (errorMsg == null || errorMsg.isEmpty()) {
                                        errorMsg = getString(R.string.add_watch_later_failed);
                                    }
                                }
                            } catch (Exception ignored) {
                                errorMsg = getString(R.string.add_watch_later_failed);
                            }
                        } else {
                            errorMsg = getString(R.string.add_watch_later_failed);
                        }
                        // errorMsg stays null only for an OK reply without watchlater_msg, so a
                        // plain success shows nothing.
                        if (errorMsg != null) {
                            callShowInfoMessage(RecordListFragment.this, null, errorMsg);
                        }
                    }

                });
    }

    static RecordActionListener getListener(RecordListFragment fragment) {
        return fragment.listener;
    }

    static void setKeyword(RecordListFragment fragment, String keyword) {
        fragment.keyword = keyword;
    }

    /**
     * Sends a recording request for a program-tab entry to the selected device, so
     * findSelectedItem must return a device with a session. Replies are handled the same way as in
     * addToWatchLater.
     */
    private void addItemToWatchLater(CategoryInfo categoryInfo) {
        DeviceRecord deviceRecord = application.findSelectedItem();
        final LoadingDialog loadingDialog = new LoadingDialog(getActivity());
        loadingDialog.show();
        // The end time is start plus duration in milliseconds; with startTime 1,000,000 and
        // duration 1800 it is 2,800,000. The 1000L keeps the product in long arithmetic.
        searchService.startRecordRequest(categoryInfo.title, categoryInfo.eventId, categoryInfo.startTime,
                categoryInfo.startTime + categoryInfo.duration * 1000L, categoryInfo.networkId, categoryInfo.tsId, categoryInfo.serviceId,
                deviceRecord.session.getDeviceId(), new DigaApiClient.JsonCallback() {

                    @Override
                    public void onResponse(int status, JSONObject response) {
                        loadingDialog.dismiss();
                        String errorMsg = null;
                        if (status == 1) {
                            try {
                                String s = response.getString("status");
                                if (s.equals("OK")) {
                                    if (response.has("watchlater_msg")) {
                                        errorMsg = response.getString("watchlater_msg");
                                    }
                                } else {
                                    response.getString("error_code");
                                    errorMsg = response.getString("error_msg");

                                    if (errorMsg == null || errorMsg.isEmpty()) {
                                        errorMsg = getString(R.string.add_watch_later_failed);
                                    }
                                }
                            } catch (Exception ignored) {
                                errorMsg = getString(R.string.add_watch_later_failed);
                            }
                        } else {
                            errorMsg = getString(R.string.add_watch_later_failed);
                        }
                        if (errorMsg != null) {
                            callShowInfoMessage(RecordListFragment.this, null, errorMsg);
                        }
                    }
                });
    }

    /**
     * Polls the crawl status for transactionId by searching the reply's record array for that id
     * with job "090". An OK result updates the percentage, and anything else is shown as a
     * message. Example: "45%" polls again after 10 seconds, while "100%" or no match moves to the
     * next device through refreshView.
     */
    private void pollCrawlingProgress(final String transactionId) {
        crawlCallback = new DigaApiClient.RecordingCallback() {

            @Override
            public void onResponse(int status, JSONObject response) {
                String progress = null;
                if (status == 1) {
                    try {
                        String s = response.getString("status");
                        if (s.equals("OK")) {

                            JSONArray pArray = response.getJSONArray("record");
                            String t = "";
                            for (int i = 0; i < pArray.length(); i++) {

                                JSONObject j = pArray.getJSONObject(i);
                                t = j.getString("tranId");
                                String job = j.getString("job");
                                if (transactionId.equals(t) && job.equals("090")) {
                                    String result = j.getString("result");
                                    if (result.equals("OK")) {
                                        setClickEnabled(false);
                                        progress = j.getString("progress");
                                        TextView progressText = (TextView) getCrawlingLayout(RecordListFragment.this).findViewById(R.id.wal_crawling_progress);
                                        progressText.setText(getString(R.string.wal_crawling_progress, progress));
                                        getCrawlingLayout(RecordListFragment.this).invalidate();
                                    } else {
                                        showMessage(RecordListFragment.this, result);
                                    }
                                    break;
                                }
                            }
                            // poll again until the crawl reports 100%
                            if (progress != null && !progress.equals("100%")) {
                                // t holds the last id read, which is transactionId when the loop
                                // broke on a match.
                                final String tranIdForRetry = t;
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        callPollCrawlingProgress(RecordListFragment.this, tranIdForRetry);
                                    }
                                }, 10000);
                            } else refreshView(RecordListFragment.this);

                        } else {
                            // A non-OK status shows error_msg when it is present, and the default
                            // text otherwise.
                            progress = response.has("error_msg") ? response.getString("error_msg") : progress;
                            showMessage(RecordListFragment.this, progress);
                            refreshView(RecordListFragment.this);
                        }
                    } catch (Exception e) {
                        refreshView(RecordListFragment.this);
                    }
                } else if (status == 3) {
                    endCrawling(RecordListFragment.this);
                } else if (status == 2) {
                    showMessage(RecordListFragment.this, null);
                    refreshView(RecordListFragment.this);
                }
            }
        };
        // The request carries no id; the matching happens in the callback.
        crawlStatusRequest = searchService.startInfoRequest(crawlCallback);

    }

    static ArrayList getProgramItems(RecordListFragment fragment) {
        return fragment.programItems;
    }

    static void setCachedProgramQuery(RecordListFragment fragment, String text) {
        fragment.cachedProgramQuery = text;
    }

    /**
     * Hides the crawl bar unless an error message is on it, resets the crawl cursor and the icon,
     * and reloads the current tab if the fragment is still active.
     */
    private void endCrawling() {
        if (!clickEnabled) {
            hideWithAnimation(crawlingLayout);
        }
        crawlPage = 0;
        crawlIcon.setEnabled(true);
        if (active) {
            switchTab(tabHost.getCurrentTab());
        }

    }

    /**
     * Undoes loadContent: closes dialogs, drops queued and running searches, marks the fragment
     * inactive and unregisters the three listeners. It needs the services stored in onCreateView.
     */
    public void cancelPending() {
        if (waitDialog != null) {
            waitDialog.cancel();
            waitDialog = null;
        }
        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }
        if (worker != null) {
            worker.cancelPending();
            worker = null;
        }
        if (pageInfo != null) {
            pageInfo.stopRequest();
            pageInfo = null;
        }
        active = false;

        playbackController.removeListener(transactionUpdateListener);
        downloadManager.removeTaskListener(dialogListener);
        dataManager.removeListener(pendingRequest);
        currentKey = null;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Hides the return bar if it is shown, then tells the listener the screen is finished.
     */
    public void hideNotice() {
        if (footerRoot.isShown()) {
            footerRoot.setVisibility(View.GONE);
        }
        listener.onFinish();
    }

    /**
     * Marks the rec-tab row that matches item by programId, title and description as having
     * subtitles, which enables it, and redraws it. The remembered row is tried first; otherwise
     * the adapter is scanned on a new thread and the redraw is posted to the UI thread. Nothing
     * happens on other tabs, in scene mode, or when no row is remembered.
     */
    public void updateRecordStatus(final MediaItem item) {
        if (!"rec".equals(item.type)) return;
        if (tabHost.getCurrentTab() != 1) return;
        if (isCompact) return;

        RecordItem m = itemRef.get();
        if (m != null) {
            if (m.item.programId.equals(item.programId) && m.item.title.equals(item.title) && m.item.description.equals(item.description)) {
                m.item.hasSubtitle = true;
                if (downloadAdapter != null) {
                    int position = downloadAdapter.getPosition(m);
                    final View v = resultList.findViewWithTag(m);
                    if (position >= 0 && v != null) {
                        downloadAdapter.getView(position, v, resultList);
                    }
                }

            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < downloadAdapterOf(RecordListFragment.this).getCount(); i++) {
                            final RecordItem r = downloadAdapterOf(RecordListFragment.this).getItem(i);
                            if (r.item.programId.equals(item.programId) && r.item.title.equals(item.title) && r.item.description.equals(item.description)) {
                                r.item.hasSubtitle = true;
                                if (downloadAdapterOf(RecordListFragment.this) != null) {
                                    final int position = downloadAdapterOf(RecordListFragment.this).getPosition(r);
                                    final View v = getResultList(RecordListFragment.this).findViewWithTag(r);
                                    if (position >= 0 && v != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                downloadAdapterOf(RecordListFragment.this).getView(position, v, getResultList(RecordListFragment.this));

                                            }
                                        });
                                    }
                                }
                                break;
                            }
                        }
                    }
                }).start();
            }
        }
    }

    public void setListener(RecordActionListener listener) {
        this.listener = listener;
    }

    public void setTarget(ConnectionState connection) {
        this.connection = connection;
    }

    /**
     * Activates the fragment: registers the renderer, download and transaction listeners, installs
     * the scroll and pull-to-refresh handlers, and restores the last error. With force it also
     * picks the tab (sceneSecondTab, or the current tab after a pause), fills the search box from
     * category, and starts the search. onCreateView must have run first.
     */
    public void loadContent(final boolean isRoot, boolean force, final int sceneSecondTab, final String category, String sceneSecondPlayKey) {

        active = true;
        enabled = isRoot;
        dataManager.addListener(pendingRequest);
        downloadManager.addTaskListener(dialogListener);
        playbackController.addListener(transactionUpdateListener);


        currentKey = sceneSecondPlayKey;
        resultList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {

                // Pull-to-refresh is enabled only when the list is at the top with every row
                // visible and is not in its loading state.
                if (firstVisibleItem == 0 && (totalItemCount == firstVisibleItem + visibleItemCount) && !isLoading(RecordListFragment.this)) {
                    getSwipeRefresh(RecordListFragment.this).setEnabled(true);
                } else {
                    getSwipeRefresh(RecordListFragment.this).setEnabled(false);
                }
                final int tab = getTabHost(RecordListFragment.this).getCurrentTab();
                // The list is scrolled to its last row, but not from the very top.
                if (totalItemCount != 0 && firstVisibleItem != 0 && totalItemCount == firstVisibleItem + visibleItemCount) {

                    // The floating button is hidden at the list end on tabs 1 and 2.
                    if (tab != 0)
                        getFloatingButton(RecordListFragment.this).setVisibility(View.INVISIBLE);


                    // Scene results are not paged, so scene mode skips loading more.
                    if (!isKeywordSearch(RecordListFragment.this)) {
                        int index = loadedCountOf(RecordListFragment.this);
                        int selectedIndex = getPageCount(RecordListFragment.this);
                        // reached the end of the list: load the next page in the background
                        if (index < selectedIndex) {
                            if (getWorker(RecordListFragment.this) == null) {
                                assignWorker(RecordListFragment.this, new BackgroundWorker(RecordListFragment.class.getSimpleName()));
                            }
                            getWorker(RecordListFragment.this).post(new Runnable() {
                                @Override
                                public void run() {
                                    // The load offset records the offset already requested, so each offset
                                    // is fetched once even if onScroll fires repeatedly. Pages are
                                    // 50 items; tab 0 uses requestSearchPage and other tabs use
                                    // searchPrograms.
                                    if (getLoadOffset(RecordListFragment.this) != loadedCountOf(RecordListFragment.this)) {
                                        if (tab != 0) {
                                            searchPrograms(RecordListFragment.this, 50, loadedCountOf(RecordListFragment.this));
                                        } else requestSearchPage(RecordListFragment.this, 50, loadedCountOf(RecordListFragment.this));
                                        setLoadOffset(RecordListFragment.this, loadedCountOf(RecordListFragment.this));
                                    }
                                }
                            });
                        } else {
                            // Everything is loaded, so the spinner is hidden.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    getLoadingFooter(RecordListFragment.this).findViewById(R.id.program_loading).setVisibility(View.GONE);
                                }
                            });
                        }
                    }

                } else {
                    // Away from the end, the floating button hides when the last row's bottom
                    // falls inside the footer band, and is shown otherwise.
                    if (tab != 0) {
                        int last = totalItemCount - 1;
                        View child = view.getChildAt(last) != null ? view.getChildAt(last) : null;
                        if (child != null){
                            if (view.getLastVisiblePosition() == last && (view.getHeight() - getFooterLayout(RecordListFragment.this).getHeight()) <= child.getBottom() && ((child.getBottom() - (getFooterLayout(RecordListFragment.this).getHeight()/2)) <= view.getHeight())) {
                                getFloatingButton(RecordListFragment.this).setVisibility(View.INVISIBLE);
                                return;
                            } else if (getFloatingButton(RecordListFragment.this).getVisibility() == View.VISIBLE) {
                                return;
                            }
                        }
                        else if ( getFloatingButton(RecordListFragment.this).getVisibility() == View.VISIBLE) {
                            return;
                        }
                        getFloatingButton(RecordListFragment.this).setVisibility(View.VISIBLE);
                    }
                }
            }

        });
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The indicator stops at once. The pull only hides the floating button for 3
                // seconds, and on tab 0 the button stays hidden.
                if (getSwipeRefresh(RecordListFragment.this).isRefreshing())
                    getSwipeRefresh(RecordListFragment.this).setRefreshing(false);

                getFloatingButton(RecordListFragment.this).setVisibility(View.INVISIBLE);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getTabHost(RecordListFragment.this).getCurrentTab() != 0)
                            getFloatingButton(RecordListFragment.this).setVisibility(View.VISIBLE);
                    }
                }, 3000);
            }
        });
        final StatusMonitor.LastResult result = playbackController.getLastResult();

        // The last transaction result is shown again only when both its id and its text are
        // non-empty.
        if (!result.transactionId.isEmpty() && !result.result.isEmpty()) {
            ((TextView) bottomPanel.findViewById(R.id.error_text)).setText(result.result);
            bottomPanel.setTag(result.transactionId);
            bottomPanel.setVisibility(View.VISIBLE);
        } else
            bottomPanel.setVisibility(View.GONE);

        // Without force, only listeners and handlers are set up, and the current list stays as it
        // is.
        if (force) {
            int initialTab = sceneSecondTab;
            // After a pause the current tab is kept and the condition panel is left as it is.
            if (!isPaused) {
                if (searchConditionLayout.getVisibility() == View.VISIBLE) {
                    hideWithAnimation(searchConditionLayout);
                    prevIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.btn_net_switch));
                }
                selectTab(initialTab);
            } else {
                isPaused = false;
                footerRoot.setVisibility(View.GONE);
                initialTab = tabHost.getCurrentTab();
            }

            busy = false;
            // Without a category, the hint is updated. With one, busy stops the watcher from
            // starting a second search, the text goes into keyword, and the return bar is shown.
            if (category.isEmpty()) {
                updateSearchHint(initialTab);
            } else {
                busy = true;
                searchEdit.setText(category);
                keyword = category;
                footerRoot.setVisibility(View.VISIBLE);
            }
            // Any crawl bar left over from before is hidden.
            clickEnabled = false;
            hideWithAnimation(crawlingLayout);
            // Rebuilds the chosen tab, which runs its search.
            switchTab(initialTab);
        }
    }


    /**
     * The menu icon opens the activity menu for connection. The update icon starts a crawl when
     * this is the root list and no crawl is running, and otherwise asks the listener.
     */
    @Override
    public void onClick(View button) {
        int viewId = button.getId();
        if (viewId == R.id.wal_menu_img) {
            MOJBrowserActivity activity = ((MOJBrowserActivity) this.getActivity());
            if (activity != null) {
                activity.showMenu(connection);
            }
        } else if (viewId == R.id.wal_update_img) {
            if (enabled) {
                if (crawlPage == 0)
                    refreshList();
            } else listener.onUpdateRequested();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (resultList.getAdapter() == null) return;
        // Tab 0 uses the program adapter; other tabs use the scene adapter in scene mode and the
        // row adapter otherwise.
        ArrayAdapter<?> adapter = tabHost.getCurrentTab() == 0 ? categoryAdapter : (isCompact ? channelListAdapter : downloadAdapter);
        adapter.notifyDataSetChanged();
        resultList.invalidate();

    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Inflates the layout, fetches the services from MOJApplication, and wires every view and
     * listener. The lists and adapters created here must exist before loadContent or switchTab
     * runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_allreclist, container, false);
        anchorView = view;
        application = ((MOJApplication) getActivity().getApplication());
        searchService = application.getDigaApiClient();
        dataManager = application.getDmrController();
        downloadManager = application.getDownloadTaskHandler();
        playbackController = application.getStatusMonitor();
        leftArrow = view.findViewById(R.id.wal_menu_img);
        leftArrow.setOnClickListener(RecordListFragment.this);
        crawlIcon = view.findViewById(R.id.wal_update_img);
        crawlIcon.setOnClickListener(RecordListFragment.this);
        crawlingLayout = view.findViewById(R.id.wal_crawling);
        recordTable = view.findViewById(R.id.pgm_search_condition);
        conditionTableB = view.findViewById(R.id.allrec_rec_search_condition);
        channelSearchCondition = view.findViewById(R.id.allrec_channel_search_condition);
        sceneRecSearchCondition = view.findViewById(R.id.scene_rec_search_condition);
        conditionTable = view.findViewById(R.id.scene_channel_search_condition);
        // Sets the activity window to keep its layout unchanged when the keyboard opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        searchEdit = view.findViewById(R.id.edit_text);
        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
        // Debounced search: each edit cancels the pending timer and starts a new one, so typing
        // "abc" quickly searches once, REFRESH_INTERVAL after the "c". The timer thread posts back
        // through uiHandler, which stores the text as keywordType, keyword and cachedProgramQuery
        // and rebuilds the current tab.
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // The change caused by a programmatic setText is skipped once.
                if (isBusy(RecordListFragment.this)) {
                    setBusy(RecordListFragment.this, false);
                    return;
                }
                if (getRefreshTimer(RecordListFragment.this) != null) {
                    getRefreshTimer(RecordListFragment.this).cancel();
                    getRefreshTimer(RecordListFragment.this).purge();
                    assignRefreshTimer(RecordListFragment.this, null);
                }
                // Start to refresh timer after text data added
                assignRefreshTimer(RecordListFragment.this, new Timer());
                getRefreshTimer(RecordListFragment.this).schedule(new TimerTask() {
                    @Override
                    public void run() {
                        getUiHandler(RecordListFragment.this).post(new Runnable() {
                            @Override
                            public void run() {
                                int tabIndex = getTabHost(RecordListFragment.this).getCurrentTab();
                                if (getSearchEdit(RecordListFragment.this).getText().length() == 0) {
                                    updateSearchHint(RecordListFragment.this, tabIndex);
                                }
                                String stringText = getSearchEdit(RecordListFragment.this).getText().toString();
                                setKeywordType(RecordListFragment.this, stringText);
                                setKeyword(RecordListFragment.this, stringText);
                                setCachedProgramQuery(RecordListFragment.this, stringText);

                                switchTab(RecordListFragment.this, tabIndex);
                            }
                        });
                    }
                }, REFRESH_INTERVAL);
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // The close icon appears once there is text and goes away when the box is empty.
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2,
                                      int arg3) {
                if (cs.length() >= 1) {
                    setSearchIcons(RecordListFragment.this);
                } else {
                    getSearchEdit(RecordListFragment.this).setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_search_m, 0, 0, 0);
                }
            }
        });
        // Enter stores the text for the current tab and closes the condition panel; it starts no
        // search itself.
        searchEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    int tabIndex = getTabHost(RecordListFragment.this).getCurrentTab();
                    if (tabIndex == 0) {
                        setCachedProgramQuery(RecordListFragment.this, getSearchEdit(RecordListFragment.this).getText().toString());
                    } else {
                        if (isKeywordSearch(RecordListFragment.this)) {
                            setKeyword(RecordListFragment.this, getSearchEdit(RecordListFragment.this).getText().toString());
                        } else {
                            setKeywordType(RecordListFragment.this, getSearchEdit(RecordListFragment.this).getText().toString());
                        }
                    }

                    if (getSearchConditionLayout(RecordListFragment.this).isShown()) {
                        hideWithAnimation(RecordListFragment.this, getSearchConditionLayout(RecordListFragment.this));
                        getPrevIcon(RecordListFragment.this).setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.btn_net_switch));
                    }
                    return true;
                }
                return false;
            }
        });
        searchEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // On release with text present, a touch within the right-hand drawable's width
                // from the right edge clears the text.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (getSearchEdit(RecordListFragment.this).getText().toString().length() < 1) {
                        return false;
                    } else {
                        // Index 2 of getCompoundDrawables is the right drawable. It is read only
                        // when the text is non-empty, after setSearchIcons has run.
                        setSearchIcons(RecordListFragment.this);
                    }

                    // Touch on the right-hand drawable clears the text
                    if (motionEvent.getRawX() >= getSearchEdit(RecordListFragment.this).getRight() -
                            getSearchEdit(RecordListFragment.this).getCompoundDrawables()[2]
                                    .getBounds()
                                    .width()) {
                        getSearchEdit(RecordListFragment.this).getEditableText().clear();
                        return true;
                    }
                    return false;
                }
                return false;
            }
        });
        searchEdit.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_search_m, 0, 0, 0);
        // Search button
        searchButton = view.findViewById(R.id.search_button);
        // Cancels the pending debounce so the same text is not searched twice. It then stores the
        // text for the current tab, rebuilds the tab, hides the keyboard and closes the condition
        // panel.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while isClickAllowed reports false.
                if (!isClickAllowed(RecordListFragment.this))
                    return;
                if (getRefreshTimer(RecordListFragment.this) != null) {
                    getRefreshTimer(RecordListFragment.this).cancel();
                    getRefreshTimer(RecordListFragment.this).purge();
                    assignRefreshTimer(RecordListFragment.this, null);
                }
                int tabIndex = getTabHost(RecordListFragment.this).getCurrentTab();
                if (tabIndex == 0) {
                    setCachedProgramQuery(RecordListFragment.this, getSearchEdit(RecordListFragment.this).getText().toString());
                } else {
                    if (isKeywordSearch(RecordListFragment.this)) {
                        setKeyword(RecordListFragment.this, getSearchEdit(RecordListFragment.this).getText().toString());
                    } else {
                        setKeywordType(RecordListFragment.this, getSearchEdit(RecordListFragment.this).getText().toString());
                    }
                }
                switchTab(RecordListFragment.this, tabIndex);
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                if (getSearchConditionLayout(RecordListFragment.this).isShown()) {
                    hideWithAnimation(RecordListFragment.this, getSearchConditionLayout(RecordListFragment.this));
                    getPrevIcon(RecordListFragment.this).setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.btn_net_switch));
                }
            }
        });
        searchBoxLayout = view.findViewById(R.id.search_box);
        searchConditionLayout = view.findViewById(R.id.search_condition);
        sceneItems = new ArrayList<DeviceEntry>();
        prevIcon = view.findViewById(R.id.search_select_img);
        // Toggles the condition panel. Opening it with no recorders loaded starts loadTrackSets,
        // then builds the current tab's table.
        prevIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int tabIndex = getTabHost(RecordListFragment.this).getCurrentTab();
                if (getSearchConditionLayout(RecordListFragment.this).isShown()) {
                    hideWithAnimation(RecordListFragment.this, getSearchConditionLayout(RecordListFragment.this));
                    getPrevIcon(RecordListFragment.this).setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.btn_net_switch));
                } else {
                    if (getSceneItems(RecordListFragment.this).size() == 0) {
                        loadTrackSets(RecordListFragment.this);
                    }
                    showSearchPanel(RecordListFragment.this, tabIndex);
                    showWithAnimation(RecordListFragment.this, getSearchConditionLayout(RecordListFragment.this));
                    getPrevIcon(RecordListFragment.this).setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.btn_net_switch2));
                }
            }
        });
        footerRoot = view.findViewById(R.id.return_screen);
        thumbnailView = view.findViewById(R.id.return_screen_img);
        // Hides the return bar and sets busy so the next search-box change is ignored, then
        // notifies the listener.
        thumbnailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFooterRoot(RecordListFragment.this).setVisibility(View.GONE);
                setBusy(RecordListFragment.this, true);
                getListener(RecordListFragment.this).onReturnScreenClick();
            }
        });
        tabHost = view.findViewById(R.id.tabHost);
        // setup must be called before tabs are added to a TabHost taken from a layout.
        tabHost.setup();
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(getString(R.string.tab_program));
        tabSpec.setIndicator(new TabView(getActivity(), getString(R.string.date),R.drawable.sort_desc));
        tabSpec.setContent(R.id.program_tab);
        tabHost.addTab(tabSpec);

        //Here add second tab
        tabSpec = tabHost.newTabSpec(getString(R.string.tab_rec));
        tabSpec.setIndicator(new TabView(getActivity(), getString(R.string.title),R.drawable.sort_desc));
        tabSpec.setContent(R.id.rec_tab);
        tabHost.addTab(tabSpec);

        tabSpec = tabHost.newTabSpec(getString(R.string.tab_channel));
        tabSpec.setIndicator(new TabView(getActivity(), getString(R.string.title),R.drawable.sort_desc));
        tabSpec.setContent(R.id.channel_tab);
        tabHost.addTab(tabSpec);

        // The rec tab is current when the view is created.
        tabHost.setCurrentTab(1);
        tabWidget = tabHost.getTabWidget();
        // disable the strip
        tabWidget.setStripEnabled(false);

        //disable the divider line
        tabWidget.setShowDividers(TabWidget.SHOW_DIVIDER_NONE);
        firstPanel = view.findViewById(R.id.program_tab);
        recTabLayout = view.findViewById(R.id.rec_tab);
        conditionLayout = view.findViewById(R.id.channel_tab);

        // The tab views are made non-focusable.
        tabWidget.getChildTabViewAt(0).setFocusable(false);
        tabWidget.getChildTabViewAt(1).setFocusable(false);
        tabWidget.getChildTabViewAt(2).setFocusable(false);

        tabWidget.getChildTabViewAt(0).findViewById(R.id.tab_sort_img).setVisibility(View.GONE);
        tabWidget.getChildTabViewAt(1).findViewById(R.id.tab_sort_img).setVisibility(View.GONE);
        tabWidget.getChildTabViewAt(2).findViewById(R.id.tab_sort_img).setVisibility(View.GONE);


        TextView tv = tabWidget.getChildTabViewAt(0).findViewById(R.id.tab_title);
        tv.setText(R.string.tab_program);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,titleTextSize);
        tv = tabWidget.getChildTabViewAt(1).findViewById(R.id.tab_title);
        tv.setText(R.string.tab_rec);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,titleTextSize);
        tv = tabWidget.getChildTabViewAt(2).findViewById(R.id.tab_title);
        tv.setText(R.string.tab_channel);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,titleTextSize);
        // Switch tabs only when the touch is released inside the tab
        tabWidget.getChildTabViewAt(0).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On a release inside the tab, the handler builds the panel, sets the hint and
                // rebuilds the tab before making it current; every release is consumed.
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (0 < event.getX() &&
                            event.getX() < v.getWidth() &&
                            0 < event.getY() &&
                            event.getY() < v.getHeight()) {
                        showSearchPanel(RecordListFragment.this, PGM);
                        updateSearchHint(RecordListFragment.this, PGM);
                        switchTab(RecordListFragment.this, PGM);
                        getTabHost(RecordListFragment.this).setCurrentTab(PGM);
                    }
                    return true;
                }
                return false;
            }
        });
        tabWidget.getChildTabViewAt(1).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (0 < event.getX() &&
                            event.getX() < v.getWidth() &&
                            0 < event.getY() &&
                            event.getY() < v.getHeight()) {
                        showSearchPanel(RecordListFragment.this, REC);
                        updateSearchHint(RecordListFragment.this, REC);
                        switchTab(RecordListFragment.this, REC);
                        getTabHost(RecordListFragment.this).setCurrentTab(REC);
                    }
                    return true;
                }
                return false;
            }
        });
        tabWidget.getChildTabViewAt(2).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (0 < event.getX() &&
                            event.getX() < v.getWidth() &&
                            0 < event.getY() &&
                            event.getY() < v.getHeight()) {
                        showSearchPanel(RecordListFragment.this, CHANNEL);
                        updateSearchHint(RecordListFragment.this, CHANNEL);
                        switchTab(RecordListFragment.this, CHANNEL);
                        getTabHost(RecordListFragment.this).setCurrentTab(CHANNEL);
                    }
                    return true;
                }
                return false;
            }
        });

        swipeShareView = view.findViewById(R.id.swipe_and_share_view_on_allrecList);
        swipeShareView.setEventListener(swipeActionListener);
        floatingButtonMain = view.findViewById(R.id.allrec_renderer_control_button);
        floatingButtonMain.setContent(0, getString(R.string.play_control), R.drawable.fbtn_control_m);
        floatingButtonMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getListener(RecordListFragment.this).onStatusChanged(currentKeyOf(RecordListFragment.this));
            }
        });
        loadingLayout = view.findViewById(R.id.program_loading);
        // The tabs show and move this loading overlay under the name emptyContainer.
        emptyContainer = loadingLayout;
        resultList = view.findViewById(R.id.program_list);

        // Every touch hides the keyboard and is passed to the swipe panel. While loading is set
        // the list consumes touches, and the first release ends that state and restores the scroll
        // bar.
        resultList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent mE) {
                hideKeyboard(RecordListFragment.this);
                getSwipeShareView(RecordListFragment.this).onTouch(null, mE);
                if (mE.getAction() == MotionEvent.ACTION_UP ||
                        mE.getAction() == MotionEvent.ACTION_CANCEL ||
                        mE.getAction() == MotionEvent.ACTION_OUTSIDE
                ) {
                    if (isLoading(RecordListFragment.this)) {
                        setLoading(RecordListFragment.this, false);
                        getResultList(RecordListFragment.this).setVerticalScrollBarEnabled(true);
                        return true;
                    } else {

                        return false;
                    }
                }
                return isLoading(RecordListFragment.this);
            }
        });
        messageView = view.findViewById(R.id.program_nocontents);
        floatingButton = view.findViewById(R.id.allrec_scenesearch_button);
        floatingButton.setContent(3, getString(R.string.disp_scenesearch), R.drawable.btn_search_w);
        // Switches scene mode and labels the button with the other mode. It then rebuilds the
        // condition panel if it is open, updates the hint and reloads the current tab.
        floatingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(RecordListFragment.this);
                int tabIndex = getTabHost(RecordListFragment.this).getCurrentTab();
                if (!isKeywordSearch(RecordListFragment.this)) {
                    getFloatingButton(RecordListFragment.this).setContent(3, getString(R.string.disp_programsearch),
                            R.drawable.btn_search_w);
                    setKeywordSearch(RecordListFragment.this, true);

                } else {
                    getFloatingButton(RecordListFragment.this).setContent(3, getString(R.string.disp_scenesearch),
                            R.drawable.btn_search_w);
                    setKeywordSearch(RecordListFragment.this, false);
                }

                if (getSearchConditionLayout(RecordListFragment.this).isShown()) {
                    showSearchPanel(RecordListFragment.this, tabIndex);
                }

                updateSearchHint(RecordListFragment.this, tabIndex);

                switchTab(RecordListFragment.this, tabIndex);
            }
        });
        swipeRefresh = view.findViewById(R.id.swipe_refresh);

        // The adapters use the application context; their rows come from the fragment's lists.
        downloadAdapter = new RecordListAdapter2(getActivity().getApplicationContext(), downloadItems);
        categoryAdapter = new RecordListAdapter(getActivity().getApplicationContext(), programItems);
        channelListAdapter = new SceneSearchAdapter(getActivity().getApplicationContext(), sceneList);

        // Each adapter change recomputes footer placement for the current tab.
        downloadAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                updateFooterVisibility(RecordListFragment.this, getTabHost(RecordListFragment.this).getCurrentTab());
            }
        });
        categoryAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                updateFooterVisibility(RecordListFragment.this, getTabHost(RecordListFragment.this).getCurrentTab());
            }
        });
        channelListAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                updateFooterVisibility(RecordListFragment.this, getTabHost(RecordListFragment.this).getCurrentTab());
            }
        });

        bottomPanel = view.findViewById(R.id.error_status);
        // Tapping the error text notifies the listener; the close button sends the stored
        // transaction id.
        bottomPanel.findViewById(R.id.error_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getListener(RecordListFragment.this).onDismiss();
            }
        });
        bottomPanel.findViewById(R.id.error_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    RelativeLayout relativeLayout = getBottomPanel(RecordListFragment.this);
                    String tag = (String) relativeLayout.getTag();
                    getListener(RecordListFragment.this).onMessage(tag);
                } catch (Exception e) {
                }
            }
        });

        // Inflated without a parent; switchTab adds it as the list footer.
        loadingFooter = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.pgmsearch_footer, null);
        footerLayout = view.findViewById(R.id.unmovable_footer);
        return view;
    }

	@Override
	public void onPause() {
		super.onPause();
		// Tells the next forced loadContent to keep the current tab.
		this.isPaused = true;
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onStop() {
		// Cancels a crawl request that is still running when the fragment stops.
		if (this.cachedPage != null) {
			this.cachedPage.cancel();
			this.cachedPage = null;
		}
		if (this.dataProviderB != null) {
			this.dataProviderB.cancel();
			this.dataProviderB = null;
		}
		super.onStop();
	}
    /**
     * The info argument and its rendererInfo must be non-null; both are dereferenced. A null
     * current device clears the renderer name instead of failing.
     */
    public void setRendererInfo(MediaItem info) {
        DeviceRecord device = this.application.findRendererItem();
        if (device != null) {
            swipeShareView.setRendererFriendlyName(device.session.getFriendlyName());
        } else {
            swipeShareView.setRendererFriendlyName(null);
        }
        // ctrlType is converted with Integer.valueOf before it reaches the panel.
        swipeShareView.setCtrlType(Integer.valueOf(info.rendererInfo.ctrlType));
        swipeShareView.setIconUrl(info.rendererInfo.iconUrl);
        swipeShareView.setExtraParam(info);
        swipeShareView.activate();
        // Pull-to-refresh stays off while the panel is open.
        this.swipeRefresh.setEnabled(false);
    }

    /**
     * Whether the swipe-and-share panel is shown over the list; the activity's back key closes it.
     */
    public boolean isSubScreenShown() {
        return (swipeShareView != null) && (swipeShareView.getVisibility() == View.VISIBLE);
    }

    /**
     * Hides the swipe-and-share panel, as the back key does.
     */
    public void closeSubScreen() {
        swipeShareView.resetViews();
    }

    /**
     * Draws a row's download controls from its state. The view's plain tag holds the RecordItem
     * and its view_holder tag holds the holder. A row whose isRepeat is false gets only a disabled
     * download button; otherwise state 1 shows an empty bar, 2 the bar at downloadProgress2, 3 a
     * disabled download button, 4 the error icon, 5 a disabled bar, and any other value an enabled
     * download button.
     */
    public void updateDownloadState(View seekBarView) {
        ItemViewHolder holder = (ItemViewHolder) seekBarView.getTag(R.string.view_holder);
        RecordItem rec = (RecordItem)seekBarView.getTag();
        // The loop body runs once. The early return for rows that cannot download also skips the
        // check-area step below.
        do {
	        // Item cannot be downloaded: only a disabled download button is shown
	        if (! rec.item.isRepeat) {
            	holder.downloadImage.setVisibility(View.VISIBLE);
            	holder.downloadImage.setEnabled(false);
            	holder.deleteImage.setVisibility(View.INVISIBLE);
            	holder.progressBar.setVisibility(View.INVISIBLE);
            	return;
        	}
        	int drvstate = rec.downloadProgress;
        	switch (drvstate) {
        		default:
            		holder.downloadImage.setVisibility(View.VISIBLE);
	            	holder.downloadImage.setEnabled(true);
            		holder.progressBar.setProgress(0);
            		holder.progressBar.setVisibility(View.INVISIBLE);
            		holder.progressBar.setEnabled(true);
            		holder.deleteImage.setVisibility(View.INVISIBLE);
	    	        break;
        	 	case 1:
            		holder.downloadImage.setVisibility(View.INVISIBLE);
	            	holder.downloadImage.setEnabled(true);
	            	holder.progressBar.setProgress(0);
            		holder.progressBar.setVisibility(View.VISIBLE);
            		holder.progressBar.setEnabled(true);
            		holder.deleteImage.setVisibility(View.INVISIBLE);
					break;
        	 	case 2:
            		holder.downloadImage.setVisibility(View.INVISIBLE);
	            	holder.downloadImage.setEnabled(true);
            		holder.progressBar.setProgress(rec.downloadProgress2);
            		holder.progressBar.setVisibility(View.VISIBLE);
            		holder.progressBar.setEnabled(true);
            		holder.deleteImage.setVisibility(View.INVISIBLE);
	    	    	break;
        	 	case 3:
    	        	holder.downloadImage.setVisibility(View.VISIBLE);
	            	holder.downloadImage.setEnabled(false);
    	        	holder.progressBar.setProgress(100);
	        		holder.progressBar.setVisibility(View.INVISIBLE);
    	        	holder.progressBar.setEnabled(true);
    	        	holder.deleteImage.setVisibility(View.INVISIBLE);
	    	    	break;
        	 	case 4:
    	        	holder.downloadImage.setVisibility(View.INVISIBLE);
	            	holder.downloadImage.setEnabled(true);
     	        	holder.progressBar.setProgress(0);
	        		holder.progressBar.setVisibility(View.INVISIBLE);
     	        	holder.progressBar.setEnabled(true);
    	        	holder.deleteImage.setVisibility(View.VISIBLE);
	    	    	break;
        	 	case 5:
    	        	holder.downloadImage.setVisibility(View.INVISIBLE);
	            	holder.downloadImage.setEnabled(true);
     	        	holder.progressBar.setProgress(0);
     	        	holder.progressBar.setVisibility(View.VISIBLE);
	        		holder.progressBar.setEnabled(false);
    	        	holder.deleteImage.setVisibility(View.INVISIBLE);
	    	    	break;
        	 	}
        } while(false);
        holder.deleteImage.setEnabled(true);
        // The check area shows for rows whose recorder has the audio flag on tab 1 or the video
        // flag on tab 2.
        if ((rec.selected && tabHost.getCurrentTab() == 1)
                || (rec.cancelled && tabHost.getCurrentTab() == 2)) {
            holder.checkLayout.setVisibility(View.VISIBLE);
        } else {
            holder.checkLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Count and items come from getProgramItems(), not from the list handed to super. The list given to
     * the constructor is never what gets drawn.
     */
    class RecordListAdapter extends ArrayAdapter<CategoryInfo> {
        /** The outer fragment, read by the row listeners this adapter creates. */
        final RecordListFragment fragment = RecordListFragment.this;

        public RecordListAdapter(Context context, ArrayList<CategoryInfo> listitems) {
            super(context, R.layout.allreclist_list_cell, listitems);
        }
        @Override
        public CategoryInfo getItem(int position) {
        	ArrayList<CategoryInfo> ilist = getProgramItems(RecordListFragment.this);
            return ilist.get(position);
        }
        @Override
        public int getCount() {
            ArrayList<CategoryInfo> ilist = getProgramItems(RecordListFragment.this);
        	return ilist.size();
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        /**
         * Reuses the row's holder when a view is recycled. A program row shows the title, start
         * time and minutes, and hides the device name, buttons, detail icon and thumbnail.
         */
        @Override
        public View getView( final int position, View cv, ViewGroup parent) {
            ItemViewHolder holder;
            if (cv == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                cv = inflater.inflate(R.layout.allreclist_list_cell, null);
                holder = new ItemViewHolder();
                holder.rootLayout         = (LinearLayout) cv.findViewById(R.id.linearLayout);
                holder.buttonLayout       = (RelativeLayout) cv.findViewById(R.id.program_btn_layout);
                holder.thumbImage         = (ImageView) cv.findViewById(R.id.program_unviewed_img);
                holder.reserveLabel       = (TextView) cv.findViewById(R.id.program_reserve);
                holder.durationText       = (TextView) cv.findViewById(R.id.program_title);
                holder.badgeImage         = (ImageView) cv.findViewById(R.id.program_menu);
                holder.extraInfoText      = (TextView) cv.findViewById(R.id.program_extrainfo);
                holder.deviceNameLabel    = (TextView) cv.findViewById(R.id.program_devicename);
                holder.detailImage        = (ImageView) cv.findViewById(R.id.program_detail);
                cv.setTag(R.string.view_holder, holder);
            } else {
                holder = (ItemViewHolder) cv.getTag(R.string.view_holder);
            }
            final CategoryInfo info = (CategoryInfo)getProgramItems(RecordListFragment.this).get(position);
            holder.durationText.setText(info.title);
            long date1 = info.startTime;
            DateFormat formater = AppUtils.createTokyoFormat(getString(R.string.wal_date_format));
            int secdCount = info.duration;
            // Example: a duration of 5400 seconds shows 90 minutes.
            int minCount = secdCount / 60;
            holder.extraInfoText.setText(
                    formater.format(new Date(date1))
                    + getString(R.string.wal_duration_format_m, minCount));
            holder.deviceNameLabel.setVisibility(View.GONE);
            holder.buttonLayout.setVisibility(View.GONE);
            // The menu button gets an OverflowMenuClickListener bound to this row's entry.
            holder.badgeImage.setOnClickListener(new OverflowMenuClickListener(this,info));
            holder.detailImage.setVisibility(View.INVISIBLE);
            // A tap hides the return bar, recomputes the footer and records the tap time before
            // opening the detail page.
            holder.rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
            		if (! isClickAllowed(RecordListFragment.this)) return;
                    getFooterRoot(RecordListFragment.this).setVisibility(View.GONE);
                    updateFooterVisibility(RecordListFragment.this, getTabHost(RecordListFragment.this).getCurrentTab());
                    setLastUpdateTime(RecordListFragment.this, System.currentTimeMillis());
                    String catID = info.detailUrl;
                    // A null or empty detailUrl still hides the toolbar and records the time, but
                    // opens nothing.
                    if ((catID != null) && !catID.isEmpty()) {
                        getListener(RecordListFragment.this).onShowError(info.detailUrl);
                    }
                }
            });

            // reserveFlag must be non-null here. Only flags starting with "RR" show the reserve label.
            if(info.reserveFlag.startsWith("RR")){
                holder.reserveLabel.setVisibility(View.VISIBLE);
            } else {
            	holder.reserveLabel.setVisibility(View.GONE);
            }
            holder.buttonLayout.setVisibility(View.GONE);
            holder.thumbImage.setVisibility(View.GONE);
            return cv;
        }
    }

    /**
     * Like RecordListAdapter, this reads rows from sceneListOf() rather than from the array
     * passed to super.
     */
    private class SceneSearchAdapter extends ArrayAdapter<SceneInfo> {
        public SceneSearchAdapter(Context context, ArrayList<SceneInfo> array) {
            super(context, R.layout.allreclist_scenesearch_list_cell, array);
        }
        @Override
        public SceneInfo getItem(int position) {
            return (SceneInfo) sceneListOf(RecordListFragment.this).get(position);
        }

        @Override
        public int getCount() {
            return sceneListOf(RecordListFragment.this).size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Binds a scene row: start time, duration in minutes and seconds, scene name, title and
         * service. A long press opens the swipe panel and a tap plays the scene; both require a
         * premium user.
         */
        @Override
        public View getView(int position, View v, ViewGroup parent) {
            SceneCellHolder holder;
            SceneInfo scene;
            if (v == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                v = inflater.inflate(R.layout.allreclist_scenesearch_list_cell, null);
                holder = new SceneCellHolder();
                holder.rootLayout = (LinearLayout) v.findViewById(R.id.linearLayout);
                holder.extraInfoText = (TextView) v.findViewById(R.id.program_extrainfo);
                holder.sceneNameText = (TextView) v.findViewById(R.id.program_scene_name);
                holder.titleText = (TextView) v.findViewById(R.id.program_title);
                holder.serviceText = (TextView) v.findViewById(R.id.program_service);
                v.setTag(R.string.view_holder, holder);
            } else {
                holder = (SceneCellHolder) v.getTag(R.string.view_holder);
            }

            scene = (SceneInfo) sceneListOf(RecordListFragment.this).get(position);
            holder.rootLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A non-premium user gets a message whose anchor points at baseUrl.
                    if (! getMojApplication(RecordListFragment.this).isPremiumUser()) {
                        String message = getString(
                                R.string.alert_premium_only_msg);
                        String catID = String.format("<a href=%s>", getBaseUrl(RecordListFragment.this));
                        message += "<BR><BR>";
                        message += getString(
                                R.string.alert_takeout_quality_is_premium_only_link,
                                        catID, "</a>");
                        callShowErrorMessage(RecordListFragment.this, "", message);
                        return false;
                    }
                    // setRendererInfo needs a non-null mediaItem here.
                    setRendererInfo(scene.mediaItem);
                    getResultList(RecordListFragment.this).setVerticalScrollBarEnabled(false);
                    setLoading(RecordListFragment.this, true);
                    return false;
                }
            });
            holder.rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
            		if (! isClickAllowed(RecordListFragment.this)) return;
                    if (! getMojApplication(RecordListFragment.this).isPremiumUser()) {
                        String message = getString(
                                R.string.alert_premium_only_msg);
                        String catID = String.format("<a href=%s>", getBaseUrl(RecordListFragment.this));
                        message += "<BR><BR>";
                        message += getString(
                                R.string.alert_takeout_quality_is_premium_only_link,
                                catID, "</a>");
                        callShowErrorMessage(RecordListFragment.this, "", message);
                        return;
                    }
                    setLastUpdateTime(RecordListFragment.this, System.currentTimeMillis());
                    // A scene without a MediaItem does nothing on tap.
                    if (scene.mediaItem == null) {
                        return;
                    }
                    // A pairLimited scene shows the pairing-expired error instead of playing.
                    if (! scene.pairLimited) {
                        String deviceId = scene.deviceId;
                        int currentTab = findMediaIndex(RecordListFragment.this, scene.mediaItem, deviceId);        ///-- 商品のdeviceIdからデバイスのインデックスを得る
                        ConnectionState connectState = new ConnectionState(scene.mediaItem.toString());
                        getListener(RecordListFragment.this).onItemSelected(scene.mediaItem, connectState, currentTab);
                    } else {
                        callShowErrorMessage(RecordListFragment.this, null, getString(R.string.error_pairing_expired_for_play));
                    }
                }
            });
            long date = scene.startTime;
            DateFormat formatter = AppUtils.createTokyoFormat(getString(R.string.wal_date_format));
            int secondCount = scene.duration;
            // Example: 1830 seconds gives 30 minutes and 30 seconds.
            int minCount = secondCount / 60;
            int secCount = secondCount % 60;
            String duration = getString(R.string.wal_duration_format_ms, minCount, secCount);
            holder.extraInfoText.setText(formatter.format(new Date(date)) + duration);
            holder.sceneNameText.setText(scene.sceneName);
            holder.titleText.setText(scene.title);
            holder.serviceText.setText(scene.serviceName);
            return v;
        }
    }

    /**
     * Holder for scene rows, stored under the view_holder tag.
     */
    private class SceneCellHolder {
        public LinearLayout rootLayout;
        public TextView extraInfoText;
        public TextView sceneNameText;
        public TextView titleText;
        public TextView serviceText;
    }

    /**
     * Row adapter of the rec and channel tabs. Besides the texts, it wires the detail, download,
     * error, progress and menu actions and finishes each row with updateDownloadState.
     */
    class RecordListAdapter2 extends ArrayAdapter<RecordItem> {
        /** The outer fragment, read by the row listeners this adapter creates. */
        final RecordListFragment fragment = RecordListFragment.this;

        public RecordListAdapter2(Context context, ArrayList<RecordItem> objects) {
            super(context, R.layout.allreclist_list_cell, objects);
        }

        @Override
        public RecordItem getItem(int position) {
            // Items come from downloadItemsOf, not from the list given to the constructor, so that
            // list is never read here. getCount and getView must use the same source or positions
            // will not line up.
            RecordItem item = (RecordItem) RecordListFragment.downloadItemsOf(RecordListFragment.this).get(position);
            return item;
        }

        @Override
        public int getCount() {
            return RecordListFragment.downloadItemsOf(RecordListFragment.this).size();
        }

        @Override
        public long getItemId(int position) {
            return (long)position;
        }

        /**
         * Inflating with the parent and attach set to false gives the view layout parameters,
         * which the collapse code below reads and resizes.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;
            final RecordItem item;
            final DeviceRecord deviceItem;
            final View view;
            // The tab at bind time; the listeners created here keep this value.
            final int tabIndex = RecordListFragment.getTabHost(RecordListFragment.this).getCurrentTab();

            if (convertView == null) {
                view = RecordListFragment.this.getActivity().getLayoutInflater()
                        .inflate(R.layout.allreclist_list_cell, parent, false);

                holder = new ItemViewHolder();
                holder.rootLayout = (LinearLayout)view.findViewById(R.id.linearLayout);
                holder.buttonLayout = (RelativeLayout)view.findViewById(R.id.program_btn_layout);
                holder.thumbImage = (ImageView)view.findViewById(R.id.program_unviewed_img);
                holder.errorDetectImage = (ImageView)view.findViewById(R.id.program_errordetect_img);
                holder.reserveLabel = (TextView)view.findViewById(R.id.program_reserve);
                holder.durationText = (TextView)view.findViewById(R.id.program_title);
                holder.badgeImage = (ImageView)view.findViewById(R.id.program_menu);

                holder.extraInfoText = (TextView)view.findViewById(R.id.program_extrainfo);
                holder.deviceNameLabel = (TextView)view.findViewById(R.id.program_devicename);
                holder.checkImage = (ImageView)view.findViewById(R.id.program_detail);

                holder.downloadLayout = (RelativeLayout)view.findViewById(R.id.btn_download_Layout);
                holder.downloadImage = (ImageView)view.findViewById(R.id.btn_download_img);
                holder.deleteImage = (ImageView)view.findViewById(R.id.btn_error_img);
                holder.progressBar = (ProgressBar)view.findViewById(R.id.btn_download_progress);
                holder.checkLayout = (RelativeLayout)view.findViewById(R.id.program_check_layout);

                view.setTag(R.string.view_holder, holder);

            } else {
                view = convertView;
                holder = (ItemViewHolder)view.getTag(R.string.view_holder);
            }

            item = (RecordItem) RecordListFragment.downloadItemsOf(RecordListFragment.this).get(position);
            // The plain tag is the row item, which findViewWithTag and updateDownloadState rely
            // on.
            view.setTag(item);

            holder.durationText.setText(item.item.startTimeText);
            holder.extraInfoText.setText(item.title);
            deviceItem = RecordListFragment.getMojApplication(RecordListFragment.this).findItemById(item.item.programId);
            if ((deviceItem != null) && (deviceItem.session != null)) {
                holder.deviceNameLabel.setText(getString(R.string.rec_devicename, deviceItem.session.getFriendlyName()));
            } else {
                holder.deviceNameLabel.setText(getString(R.string.rec_devicename, getString(R.string.not_registered_device)));
            }

            holder.deviceNameLabel.setVisibility(View.VISIBLE);

            holder.buttonLayout.setVisibility(View.VISIBLE);

            // The menu listener receives the row, its bind-time tab and its recorder.
            holder.badgeImage.setOnClickListener(new ContentSubmenuClickListener(this, item, tabIndex, deviceItem));
            final ItemViewHolder holderCopy = holder;

            // 詳細
            holder.checkImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!RecordListFragment.isClickAllowed(RecordListFragment.this)) {
                        return;
                    }

                    if (RecordListFragment.getFooterRoot(RecordListFragment.this).isShown()) {
                        RecordListFragment.getFooterRoot(RecordListFragment.this).setVisibility(View.GONE);
                        RecordListFragment.updateFooterVisibility(RecordListFragment.this,RecordListFragment.getTabHost(RecordListFragment.this).getCurrentTab());
                    }
                    RecordListFragment.setLastUpdateTime(RecordListFragment.this,System.currentTimeMillis());

                    // A row without a recordPath stops here, after the tap has been recorded.
                    if ((item.item.recordPath == null) || item.item.recordPath.isEmpty()) {
                        return;
                    }

                    // 現在選択中のアイテムを保持
                    if (RecordListFragment.getTabHost(RecordListFragment.this).getCurrentTab() == 1) {
                        RecordListFragment.getItemRef(RecordListFragment.this).clear();
                        RecordListFragment.assignItemRef(RecordListFragment.this, new WeakReference<RecordItem>(item));
                    }
                    RecordListFragment.getListener(RecordListFragment.this).onShowError(item.item.recordPath);
                }
            });
            // The detail icon is hidden on tab 0; on other tabs it is enabled only when recordPath
            // is set.
            if (tabIndex != 0) {
                holder.checkImage.setVisibility(View.VISIBLE);
                if ((item.item.recordPath != null) && (!item.item.recordPath.isEmpty())) {
                    holder.checkImage.setEnabled(true);
                } else {
                    holder.checkImage.setEnabled(false);
                }
            } else {
                holder.checkImage.setVisibility(View.INVISIBLE);
            }

            // DownloadClickListener receives the row's holder and item.
            holder.downloadImage.setOnClickListener(new DownloadClickListener(this, holder, item));
            // The error icon shows the stored status text. It then resets the first task found in
            // state 4 to 0, deletes the row's record by item.position, and shows the download
            // button again.
            holder.deleteImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!RecordListFragment.isClickAllowed(RecordListFragment.this)) {
                        return;
                    }

                    // 操作無効化時間更新
                    RecordListFragment.setLastUpdateTime(RecordListFragment.this,System.currentTimeMillis());
                    // Get description message
                    String title = getString(R.string.wal_download_error_title);
                    String message1 = getString(R.string.wal_download_error_msg) + "<BR><BR>";
                    String longMessage = message1 + item.statusText;

                    RecordListFragment.callShowErrorMessage(RecordListFragment.this, title, longMessage);

                    ArrayList<ContentRecord> records = RecordListFragment.getDownloadManager(RecordListFragment.this).listRecordsFor(item.item.metadata, 0);
                    for (int i = 0; i < records.size(); ++i) {
                        ContentRecord record = records.get(i);
                        int sessionId = record.id;
                        DownloadTaskHandler.DownloadTask task = RecordListFragment.getDownloadManager(RecordListFragment.this).findTaskById(sessionId);

                        // State 4 is the error state; reset it to 0
                        if ((task != null) && (task.getState() == 4)) {
                            task.setState(0, 0, null);
                            RecordListFragment.getDownloadManager(RecordListFragment.this).deleteRecord(item.position);
                            item.downloadProgress = 0;
                            break;
                        }
                    }

                    holderCopy.downloadImage.setVisibility(View.VISIBLE);
                    holderCopy.downloadImage.setClickable(true);
                    holderCopy.downloadImage.setEnabled(true);
                    holderCopy.deleteImage.setVisibility(View.INVISIBLE);
                }
            });
            // Cancels the row's task when one is linked; the bar stops taking clicks so the cancel
            // is sent only once.
            holder.progressBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!RecordListFragment.isClickAllowed(RecordListFragment.this)) {
                        return;
                    }
                    // 最終操作時刻更新
                    RecordListFragment.setLastUpdateTime(RecordListFragment.this,System.currentTimeMillis());
                    if (item.position != 0) {
                        holderCopy.progressBar.setClickable(false);
                        RecordListFragment.getDownloadManager(RecordListFragment.this).cancelDownload(item.position, true);
                    }
                }
            });
            // A long press opens the swipe panel for the row and puts the list into the loading
            // state.
            holder.rootLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    setRendererInfo(item.item.metadata);
                    RecordListFragment.getResultList(RecordListFragment.this).setVerticalScrollBarEnabled(false);
                    RecordListFragment.setLoading(RecordListFragment.this,true);

                    return false;
                }
            });

            // A tap plays the row when it has metadata and its enabled flag is false, and shows
            // the pairing-expired error when that flag is true. A row without metadata opens its
            // recordPath instead.
            holder.rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!RecordListFragment.isClickAllowed(RecordListFragment.this)) {
                        return;
                    }

                    RecordListFragment.hideKeyboard(RecordListFragment.this);

                    // 最終操作時刻更新
                    RecordListFragment.setLastUpdateTime(RecordListFragment.this,System.currentTimeMillis());

                    MediaItem mediaItem = item.item.metadata;

                    if (mediaItem != null) {
                        if (!item.item.enabled) {
                            int deviceIndex = RecordListFragment.findMediaIndex(RecordListFragment.this, mediaItem, item.item.programId);

                            ConnectionState connection = new ConnectionState(item.item.metadata.toString());

                            // 現在選択中のアイテムを保持
                            if (RecordListFragment.getTabHost(RecordListFragment.this).getCurrentTab() == 1) {
                                RecordListFragment.getItemRef(RecordListFragment.this).clear();
                                RecordListFragment.assignItemRef(RecordListFragment.this, new WeakReference<RecordItem>(item));
                            }
                            RecordListFragment.getListener(RecordListFragment.this).onItemSelected(item.item.metadata, connection,deviceIndex);
                        } else {
                            RecordListFragment.callShowErrorMessage(RecordListFragment.this, null, getString(R.string.error_pairing_expired_for_play));
                        }
                    } else {
                        if ((item.item.recordPath != null) && (!item.item.recordPath.isEmpty())) {
                            RecordListFragment.getListener(RecordListFragment.this).onShowError(item.item.recordPath);
                        }
                    }
                }
            });

            // A row without subtitles is disabled together with its detail and menu icons;
            // updateRecordStatus turns the flag on.
            if (item.item.hasSubtitle == false) {
                holder.checkImage.setEnabled(false);
                holder.rootLayout.setEnabled(false);
                holder.badgeImage.setEnabled(false);
                view.setEnabled(false);
            } else {
                if ((item.item.recordPath != null) && (!item.item.recordPath.isEmpty())) {
                    holder.checkImage.setEnabled(true);
                } else {
                    holder.checkImage.setEnabled(false);
                }
                holder.rootLayout.setEnabled(true);
                holder.badgeImage.setEnabled(true);
                view.setEnabled(true);
            }
            final OptionList myOption = RecordListFragment.getMojApplication(RecordListFragment.this).findDevice(item.item.programId);
            // The download area is shown when the device can take out recordings or channels,
            // and hidden when it can do neither.
            if ((myOption.getHasAudio() == false) && (myOption.getHasVideo() == false)) {
                holder.downloadLayout.setVisibility(View.INVISIBLE);
            } else {
                holder.downloadLayout.setVisibility(View.VISIBLE);
            }
            // Only the rec tab draws the unviewed mark, the collapsed rows and the failure icon.
            if (tabIndex == 1) {
                if (item.item.viewed) {
                    holder.buttonLayout.setVisibility(View.INVISIBLE);
                    holder.thumbImage.setVisibility(View.INVISIBLE);
                } else {
                    holder.buttonLayout.setVisibility(View.VISIBLE);
                    holder.thumbImage.setVisibility(View.VISIBLE);
                }
                final String collapsedCode = "030";

                // Rows with code "030" are collapsed and hidden
                if ((item.item.extraText != null) && (item.item.extraText.equals(collapsedCode))) {
                    // A matching row is shrunk to height 1 and set to GONE. When the code no
                    // longer matches, the height is set to 0 and the row is shown again.
                    if (view.getVisibility() == View.VISIBLE) {
                        view.getLayoutParams().height = 1;
                        view.requestLayout();
                        view.setVisibility(View.GONE);
                    }
                } else {
                    if (view.getVisibility() == View.GONE) {
                        view.getLayoutParams().height = 0;
                        view.requestLayout();
                        view.setVisibility(View.VISIBLE);
                    }
                }

                // A failed row shows the error-detect icon in place of the unviewed thumbnail.
                if (item.failed == true) {
                    holder.buttonLayout.setVisibility(View.VISIBLE);
                    holder.thumbImage.setVisibility(View.INVISIBLE);
                    holder.errorDetectImage.setVisibility(View.VISIBLE);
                } else {
                    holder.errorDetectImage.setVisibility(View.INVISIBLE);
                }
            }
            holder.reserveLabel.setVisibility(View.GONE);
            // The download controls are drawn last, from the row's state.
            RecordListFragment.this.updateDownloadState(view);
            return view;
        }
    }
}
