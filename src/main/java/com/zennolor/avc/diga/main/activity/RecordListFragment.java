package com.zennolor.avc.diga.main.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.utility.FloatingButton;
import com.zennolor.avc.diga.main.utility.SwipeAndShareView;

import dmr.control.DmrController;
import app.dlc.DownloadTaskHandler;
import app.epg.model.CategoryInfo;
import app.epg.model.SceneInfo;
import app.epg.model.ScheduleEntry;
import app.epg.model.TrackSet;
import media.ContentItem;
import media.MediaItem;
import app.ui.BackgroundWorker;
import remote.ProgramSearchParams;
import remote.RemoteApi;
import remote.SearchConditions;
import app.remote.TransactionMonitor;
import app.ui.MessageDialog;
import ui.SelectionDialog;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;

public class RecordListFragment extends Fragment implements View.OnClickListener {

    /** 録画リスト画面のリスナ */
    public interface RecordActionListener {

        void onRecordAction(final int tab_no, final int tranId, final int result, final ContentItem item, final MediaItem item2);

        void onItemSelected(final MediaItem item, final ContentItem item2, final int position);

        void onShowError(final String errMsg);

        void onFinish();

        void onDismiss();

        void onDismiss2();

        void onStatusChanged(String text);

        void onMessage(final String errMsg);
    }

    private class DeviceEntry {
        TrackSet deviceInfo;
    }

    /**
     * 録画リスト項目
     */
    class RecordItem {
        String statusText;      //!< ステータステキスト
        boolean selected;
        boolean cancelled;
        int downloadProgress;        //!< 転送の状態
        int downloadProgress2;
        boolean failed;        //!< 処理に失敗したかどうか
        /**
         * onTaskUpdated compares this with the task id to find the item to update.
         */
        int position;           //!< 転送タスクの識別番号
        ScheduleEntry item;
        String title;

        /**
         * A new item starts unselected, not cancelled, not failed and at zero progress.
         * statusText, item and title stay null until set.
         */
        private RecordItem() {
            selected = false;// 当初は未選択状態
            cancelled = false;
            downloadProgress = 0;
            downloadProgress2 = 0;
            failed = false;

        }
    }

    private final String keyPrefix = "status";
    private final String errorCodeKey = "error_code";
    private final String errorMsgKey = "error_msg";
    private final String stateKeyFour = "tranId";
    private final String channelTag = "job";
    private final String recordKey = "record";
    private final String resultKey = "result";
    private final String okValue = "OK";
    private final String crawlTag = "NG";

    private final String code090 = "090";
    private final String ownerTag = "progress";
    private final String zeroPercent = "0%";
    private final String fragmentTag = "100%";

    private final int columnCount = 0;
    private final int downloadTab = 1;
    private final int itemTotal = 2;
    private AlertDialog dialog = null;
    private AlertDialog dialog2 = null;
    private AlertDialog dialog3 = null;
    private String baseUrl = "https://tv-guide.example";

    private final String defaultValue = "0";

    private MOJApplication application = null;
    private DmrController dmrController = null;
    private RemoteApi remoteApi = null;
    private DownloadTaskHandler downloadTaskHandler = null;
    private TransactionMonitor transactionMonitor = null;

    private FloatingButton floatingButton = null;
    private FloatingButton floatingButtonMain;
    private Timer refreshTimer = null;

    /**
     * The no-argument constructor binds the handler to the looper of the thread constructing the
     * fragment, and it throws on a thread without one.
     */
    private Handler uiHandler = new Handler();

    private BackgroundWorker pageInfo = null;
    private BackgroundWorker programManager = null;
    private BackgroundWorker searchWorker = null;
    private SelectionDialog selectionDialog = null;
    private FrameLayout emptyContainer = null;
    private ListView resultList = null;
    private TextView messageView = null;
    private SwipeRefreshLayout swipeRefresh = null;
    private RecListAdapter downloadAdapter = null;
    private ProgramListAdapter categoryAdapter = null;
    private ChannelListAdapter channelListAdapter = null;
    private final int pageSize = 50;
    private ArrayList<CategoryInfo> programItems = new ArrayList<CategoryInfo>();
    private ArrayList<RecordItem> downloadItems = new ArrayList<RecordItem>();
    private ArrayList<DeviceEntry> sceneItems = null;
    private ArrayList<SceneInfo> sceneList = new ArrayList<SceneInfo>();
    private MessageDialog adapterA = null;
    private MessageDialog adapterB = null;
    private ArrayList<WeakReference<RecordItem>> itemRefs = new ArrayList<WeakReference<RecordItem>>();
    /**
     * This starts as a reference to null rather than null itself, so get() can be called before
     * anything is stored and returns null.
     */
    private WeakReference<RecordItem> itemRef = new WeakReference<RecordItem>(null);
    private int[] pageCounts = {0, 0, 0, 0, 0, 0, 0};
    private int[] colWidths = {0, 0, 0, 0, 0, 0, 0};
    private int[] cellCounts = {0, 0, 0, 0, 0};
    private int[] margins = {0, 0, 0, 0, 0};
    private int[] colorIds = {0, 0};
    private View anchorView = null;
    private String channelName = SearchConditions.DEFAULT_CHANNEL_NAME;
    private final int maxRetryCount = 300;
    private int currentPosition = 0;

    private  String[] optionKeys = {SearchConditions.AUTORESERVE_NO, SearchConditions.DEFAULT_CHANNEL_TYPE,
            SearchConditions.DEFAULT_PLAY, SearchConditions.DEFAULT_EMPTY, SearchConditions.DEFAULT_AUTORESERVE,
            SearchConditions.DEFAULT_GENRE, SearchConditions.SORT_KEY_DATE, SearchConditions.SORT_ORDER_DESC};

    private  String[] optionNames = {SearchConditions.AUTORESERVE_NO, SearchConditions.DEFAULT_CHANNEL_TYPE,
            SearchConditions.DEFAULT_PLAY, SearchConditions.DEFAULT_EMPTY, SearchConditions.DEFAULT_AUTORESERVE,
            SearchConditions.DEFAULT_GENRE, SearchConditions.SORT_KEY_DATE, SearchConditions.SORT_ORDER_DESC};
    private  String[] optionValues = {"0", "1", "", "", ""};
    private String[] crawlIds = {"0", "1", "", "", ""};
    private String[] searchKeys;
    private String[] searchValues;
    private LinearLayout contentLayout = null;
    private LinearLayout footerLayout = null;
    private RelativeLayout bottomPanel;
    private RelativeLayout panelLayout = null;
    private ImageView prevIcon = null;
    private ImageView thumbnailView = null;
    private TableLayout conditionTableA;
    private TableLayout conditionTableB;
    private TableLayout conditionTableC;
    private TableLayout conditionTableD;
    private TableLayout conditionTableE;
    private RelativeLayout contentLayout2;
    private RelativeLayout footerLayout2;
    private RelativeLayout crawlingLayout;
    private RelativeLayout recTabLayout;
    private RelativeLayout firstPanel;
    private RelativeLayout footerRoot;

    private TabHost tabHost;
    private TabWidget tabWidget;
    private EditText searchEdit;

    private Button searchButton = null;

    /**
     * This label table, conditionValueRes and buttonIdsA share a 4x2 shape. Keep them the same
     * size when adding or removing a cell.
     */
    private final int[][] conditionLabelRes = {
            {com.zennolor.avc.diga.moj.R.string.search_type, com.zennolor.avc.diga.moj.R.string.broadcast_type},
            {com.zennolor.avc.diga.moj.R.string.view_unview, com.zennolor.avc.diga.moj.R.string.search_device},
            {com.zennolor.avc.diga.moj.R.string.auto_reservation, com.zennolor.avc.diga.moj.R.string.genre},
            {com.zennolor.avc.diga.moj.R.string.search_order, com.zennolor.avc.diga.moj.R.string.search_none}
    };
    private final int[][] conditionValueRes = {
            {com.zennolor.avc.diga.moj.R.string.program_name, com.zennolor.avc.diga.moj.R.string.all},
            {com.zennolor.avc.diga.moj.R.string.all, com.zennolor.avc.diga.moj.R.string.all},
            {com.zennolor.avc.diga.moj.R.string.all, com.zennolor.avc.diga.moj.R.string.all},
            {com.zennolor.avc.diga.moj.R.string.date_desc, com.zennolor.avc.diga.moj.R.string.search_none}};
    private final int[][] buttonIdsA = {
            {com.zennolor.avc.diga.moj.R.id.reclist_search_conditions_button_1, com.zennolor.avc.diga.moj.R.id.reclist_search_conditions_button_2},
            {com.zennolor.avc.diga.moj.R.id.reclist_search_conditions_button_3, com.zennolor.avc.diga.moj.R.id.reclist_search_conditions_button_4},
            {com.zennolor.avc.diga.moj.R.id.reclist_search_conditions_button_5, com.zennolor.avc.diga.moj.R.id.reclist_search_conditions_button_6},
            {com.zennolor.avc.diga.moj.R.id.reclist_search_conditions_button_7, com.zennolor.avc.diga.moj.R.id.reclist_search_conditions_button_8}
    };

    /**
     * This table, allValueRes and buttonIdsB share a 1x2 shape.
     */
    private final int[][] broadcastTypeRes = {
            {com.zennolor.avc.diga.moj.R.string.broadcast_type, com.zennolor.avc.diga.moj.R.string.genre}};
    private final int[][] allValueRes = {
            {com.zennolor.avc.diga.moj.R.string.all, com.zennolor.avc.diga.moj.R.string.all}};
    private final int[][] buttonIdsB = {
            {com.zennolor.avc.diga.moj.R.id.reclist_search_conditions_button_1, com.zennolor.avc.diga.moj.R.id.reclist_search_conditions_button_2}
    };

    /**
     * This table, programPeriodRes and buttonIdsC share a 3x2 shape.
     */
    private final int[][] searchTargetRes = {
            {com.zennolor.avc.diga.moj.R.string.search_target, com.zennolor.avc.diga.moj.R.string.search_period},
            {com.zennolor.avc.diga.moj.R.string.search_device, com.zennolor.avc.diga.moj.R.string.search_type},
            {com.zennolor.avc.diga.moj.R.string.genre, com.zennolor.avc.diga.moj.R.string.search_none}};

    private final int[][] programPeriodRes = {
            {com.zennolor.avc.diga.moj.R.string.program, com.zennolor.avc.diga.moj.R.string.oneweek},
            {com.zennolor.avc.diga.moj.R.string.all, com.zennolor.avc.diga.moj.R.string.all},
            {com.zennolor.avc.diga.moj.R.string.all, com.zennolor.avc.diga.moj.R.string.search_none}};
    private final int[][] buttonIdsC = {
            {com.zennolor.avc.diga.moj.R.id.reclist_search_conditions_button_1, com.zennolor.avc.diga.moj.R.id.reclist_search_conditions_button_2},
            {com.zennolor.avc.diga.moj.R.id.reclist_search_conditions_button_3, com.zennolor.avc.diga.moj.R.id.reclist_search_conditions_button_4},
            {com.zennolor.avc.diga.moj.R.id.reclist_search_conditions_button_5, com.zennolor.avc.diga.moj.R.id.reclist_search_conditions_button_6}
    };
    private String channelKey = SearchConditions.DEFAULT_EMPTY;
    private String sceneThirdKey = "";
    private String keyword = "";
    private String keywordType = SearchConditions.DEFAULT_TITLE;
    private String firstSearchKey = SearchConditions.AUTORESERVE_NO;
    private String periodType = SearchConditions.DEFAULT_CHANNEL_TYPE;
    private String channelType = SearchConditions.DEFAULT_AUTORESERVE;
    private String genreType = SearchConditions.DEFAULT_GENRE;
    private String genreCode = "0";
    private String channelCode  = "0";
    private String orderType = SearchConditions.DEFAULT_PLAY;
    private String dateFilter = SearchConditions.SORT_KEY_DATE;
    private String durationType = SearchConditions.SORT_ORDER_DESC;
    private String sceneSecondKey = "1";
    private String sceneEnd = "";
    private String endDate = "";
    private String cachedProgramQuery = ProgramSearchParams.defaultTitle;
    private String broadcastType = ProgramSearchParams.defaultChType;
    private String currentSortKey = ProgramSearchParams.defaultGenre;
    private String programSearchText;
    private boolean active = false;                //!< Fragmentが生きているかどうか
    private boolean isCompact = false;
    private RecordActionListener listener = null;
    private SwipeAndShareView swipeShareView = null;
    private boolean loading = false;
    private boolean busy = false;
    private boolean isPaused = false;
    private boolean enabled = true;
    private int deviceIndex = 0;
    private ContentItem connection = null;
    private int loadOffset = 0;
    private int lastTabIndex = 0;
    private int pageCount = 0;

    private float bodyTextSize = 14.0f;
    /**
     * Static, so the flag is shared by every instance in the process.
     */
    private static boolean clickEnabled = false;
    private float titleTextSize = 15.0f;

    private ImageView crawlIcon = null;
    private ImageView leftArrow = null;
    private int deviceIndex2 = 0;
    private int crawlPage = 0;
    ArrayList<WeakReference<RecordItem>> pendingItemRefs = new ArrayList<WeakReference<RecordItem>>();

    /**
     * Static and not final, so changing it changes the byte limit for every instance.
     */
    private static int maxByteLength = 511;
    private int sjisCharCount = 0;      // 直近のSJIS検査で数えた文字数
    private long lastUpdateTime = 0;
    private RemoteApi.SearchResultListener searchResultListener = null;
    private RemoteApi.RecordListListener recordListListener = null;
    private DmrController.IdListener pendingRequest = new DmrController.IdListener() {
        @Override
        public void onIdChanged(int id) {
            // Any nonzero id shows the main floating button. 0 hides it with GONE, so it takes no
            // layout space.
            if (id != 0) {
                getFloatingButtonMain(RecordListFragment.this).setVisibility(View.VISIBLE);
            } else {
                getFloatingButtonMain(RecordListFragment.this).setVisibility(View.GONE);
            }
        }
    };
    private SwipeAndShareView.ActionListener swipeActionListener = new SwipeAndShareView.ActionListener() {
        @Override
        public void onStart() {
        }

        @Override
        public void onAction(int type, int action, Object data) {
            // Only type 0 is handled, and for it data must be a MediaItem or the cast throws.
            if (type != 0) {
                return;
            }
            final MediaItem media = (MediaItem) data;
            if (media == null) {
                return;
            }
            final ContentItem content = new ContentItem(media.toString());
            if (action == 1) {
                // tab_no receives type, which is always 0 here. The ContentItem built above is
                // used only on this path.
                getListener(RecordListFragment.this).onRecordAction(type, Integer.valueOf(media.tranId), action, content, media);
            } else if (action == 2) {
                performItemAction(RecordListFragment.this, media);
            }
        }

        @Override
        public void onEnd() {
        }
    };
    private DownloadTaskHandler.TaskListener dialogListener = new DownloadTaskHandler.TaskListener() {
        @Override
        public void onTaskUpdated(final int id, MediaItem media, final int state, final int progress, final String status) {
            // Handling stops at the first live holder whose position equals id. Cleared references
            // and exceptions from one entry skip to the next entry.
            for (int idx = 0; idx < getPendingItems(RecordListFragment.this).size(); ++idx) {
                try {
                    RecordItem holder = (RecordItem) ((WeakReference) getPendingItems(RecordListFragment.this).get(idx)).get();

                    if (holder != null && holder.position == id) {
                        // downloadProgress receives the task state and downloadProgress2 the
                        // progress value.
                        holder.downloadProgress = state;
                        holder.downloadProgress2 = progress;
                        holder.statusText = status;
                        // The new state, progress and status are stored first either way. States
                        // 3, 6 and 4 then drop the holder through removeItemFor before the row is
                        // redrawn.
                        if (state == 3 || state == 6 || state == 4) {

                            removeItemFor(RecordListFragment.this, holder);
                        }
                        final int relativePosition = getRecordAdapter(RecordListFragment.this).getPosition(holder);
                        final View view = getListView(RecordListFragment.this).findViewWithTag(holder);
                        if (view != null) {

                            getRecordAdapter(RecordListFragment.this).getView(relativePosition, view, getListView(RecordListFragment.this));
                        }
                        return;
                    }
                } catch (Exception e) {
                }
            }
        }
    };
    private TransactionMonitor.TransactionListener downloadTask2 = new TransactionMonitor.TransactionListener() {
        @Override
        public void onTransactionsUpdated(ArrayList<TransactionMonitor.TransactionRecord> records) {

                // The lock on pendingItemRefs is held for the whole batch, so other code
                // synchronizing on the list cannot change it while entries are matched and
                // removed.
                synchronized (pendingItemRefs) {
                    boolean visible = false;
                    for (int i = 0; i < records.size(); ++i) {
                        final TransactionMonitor.TransactionRecord transactionItem = records.get(i);
                        // Records with oldFlag set are skipped entirely, including their error
                        // text.
                        if (transactionItem.oldFlag == false) {
                            if (transactionItem.result.equals(okValue) == false) {
                                // Only the first failing record of a batch writes its result text
                                // and id into the error area. Later failures in the same batch
                                // leave it as it is.
                                if (visible == false) {
                                    final TextView tv = (TextView) getEmptyLayout(RecordListFragment.this).findViewById(com.zennolor.avc.diga.moj.R.id.error_text);
                                    tv.setText(transactionItem.result);
                                    // onTransactionDone casts this tag to String and compares it
                                    // with the finished id.
                                    getEmptyLayout(RecordListFragment.this).setTag(transactionItem.id);//TransactionIDを格納
                                    visible = true;
                                }
                                if (getEmptyLayout(RecordListFragment.this).isShown() == false) {
                                    showEmptyLayout(RecordListFragment.this, getEmptyLayout(RecordListFragment.this));
                                }
                            }

                            for (int idx = 0; idx < pendingItemRefs.size(); ++idx) {
                                try {
                                    RecordItem holder = pendingItemRefs.get(idx).get();

                                    // While a transaction is pending, holder.item.imageUrl carries
                                    // its id. A null item or imageUrl throws, and the catch moves
                                    // on to the next entry.
                                    if (holder != null && holder.item.imageUrl.equals(transactionItem.id) == true) {
                                        // For job "031" the fields are cleared and the title
                                        // applied whatever the result. A failure only adds the
                                        // failed flag.
                                        if (transactionItem.job.equals("031")) {
                                            if (transactionItem.result.equals(okValue) == false) {
                                                holder.failed = true;
                                            }
                                            holder.item.imageUrl = "";
                                            holder.item.extraText = "";
                                            holder.item.startTimeText = transactionItem.title;

                                            final int relativePosition = getRecordAdapter(RecordListFragment.this).getPosition(holder);
                                            final View view = getListView(RecordListFragment.this).findViewWithTag(holder);
                                            // Only an on-screen row has a view tagged with the
                                            // holder, and getView rebinds it in place. Off-screen
                                            // rows show the new fields when next bound.
                                            if (view != null) {
                                                getRecordAdapter(RecordListFragment.this).getView(relativePosition, view, getListView(RecordListFragment.this));
                                            }
                                        } else if (transactionItem.job.equals("030")) {
                                            // For job "030" the holder is changed and redrawn only
                                            // on failure.
                                            if (transactionItem.result.equals(okValue) == false) {
                                                holder.failed = true;
                                                holder.item.imageUrl = "";
                                                holder.item.extraText = "";
                                                final int relativePosition = getRecordAdapter(RecordListFragment.this).getPosition(holder);
                                                final View frag = getListView(RecordListFragment.this).findViewWithTag(holder);

                                                if (frag != null) {
                                                    getRecordAdapter(RecordListFragment.this).getView(relativePosition, frag, getListView(RecordListFragment.this));
                                                }
                                            }
                                        }
                                        // Any matched holder leaves the pending list, whatever the
                                        // job. The break stops the loop before the removal can
                                        // shift the index, and each record matches at most one
                                        // holder.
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

        @Override
        public void onTransactionDone(String id) {
            // The error area is cleared only while it is shown and tagged with this id, so
            // finishing an unrelated transaction leaves a newer error visible. A tag of another
            // type fails the cast and the call is swallowed.
            if (getEmptyLayout(RecordListFragment.this).isShown()) {
                try {
                    String prevTransactionId = (String) getEmptyLayout(RecordListFragment.this).getTag();
                    if (prevTransactionId != null && prevTransactionId.equals(id) == true) {
                        initSwipeArea(RecordListFragment.this, getEmptyLayout(RecordListFragment.this));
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

    static ProgramListAdapter getProgramAdapter(RecordListFragment fragment) {
        return fragment.categoryAdapter;
    }

    static void setSceneThirdKey(RecordListFragment fragment, String value) {
        fragment.sceneThirdKey = value;
    }

    /**
     * MS932でのバイト長が上限未満か
     */
    private boolean isWithinByteLimit(String text) {
        int length;
        int limit;
        try {
            length = text.getBytes("MS932").length;
            limit = maxByteLength;
        } catch (UnsupportedEncodingException e) {
            // If MS932 is unavailable, every input is rejected instead of the exception
            // propagating.
            return false;
        }
        // The comparison is strict, so with 511 the longest accepted text is 510 bytes in MS932. A
        // two-byte character counts as 2.
        return length < limit;
    }

    static LinearLayout getContentLayout(RecordListFragment fragment) {
        return fragment.contentLayout;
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
            return true;
        }
        // text must be non-empty, because the first-character check above throws
        // StringIndexOutOfBoundsException on an empty string. A leading U+301C returns true before
        // any byte is examined, so the rest of the string goes unchecked and sjisCharCount keeps
        // its previous value.
        byte[] bytes = text.getBytes("MS932");
        sjisCharCount = 0;
        int charIndex = 0;
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xff maps the signed byte to 0-255, so lead bytes of 0x80 and above
            // compare as positive values.
            int first = bytes[i] & 0xff;
            // 136 is 0x88. A lead byte of this value has its trail checked by
            // isSjisTrailByteAfter88 instead of isSjisTrailByte.
            boolean leadIs88 = 136 == first;
            if (isSjisLeadByte(first)) {
                i++;
                // A lead byte consumes the next byte as its trail, so a lead byte at the end of
                // the array rejects the string.
                if (i >= bytes.length) {
                    return false;
                }
                int second = bytes[i] & 0xff;
                if (leadIs88) {
                    if (!isSjisTrailByteAfter88(second)) {
                        return false;
                    }
                } else if (!isSjisTrailByte(second)) {
                    return false;
                }
                // 許可する2バイト文字コードの範囲
                int code = first << 8 | second;
                // The code is (first << 8) | second, since << binds tighter than |. Accepted
                // ranges in hex are 0x8140-0x84FE, 0x889F-0x989E, 0x989F-0x9FFC and 0xE040-0xEAFC.
                // For example, lead 0x88 with trail 0x9F gives 0x889F = 34975.
                if ((33088 > code || code > 34046) && (34975 > code || code > 39070) && (39071 > code || code > 40956)
                        && (57408 > code || code > 60156)) {
                    return false;
                }
            } else {
                // 変換できない文字は'?'に置き換わる
                if ('?' != text.charAt(charIndex) && 63 == first) {
                    // Byte 63 is '?'. If the source character at charIndex is not '?', the encoder
                    // substituted it, so that character has no MS932 mapping. This relies on
                    // charIndex advancing once per encoded character, in step with the string.
                    return false;
                }
                // A single byte must lie in 32-126 (0x20-0x7E) or 161-223 (0xA1-0xDF). Control
                // characters such as tab or newline are rejected.
                if ((32 > first || first > 126) && (161 > first || first > 223)) {
                    return false;
                }
            }
            // Both counters advance once per character, whether it took one byte or two. A string
            // of one single-byte and one two-byte character spans 3 bytes and ends with a count of
            // 2. An early return leaves the partial count.
            charIndex++;
            sjisCharCount++;
        }
        return true;
    }

    static ListView getListView(RecordListFragment fragment) {
        return fragment.resultList;
    }

    static void setKeywordType(RecordListFragment fragment, String value) {
        fragment.keywordType = value;
    }

    /**
     * 検索条件を初期状態に戻す
     */
    private void clearSearchConditions() {
        // sceneItems is initialised to null, so it must be assigned before this runs or clear()
        // throws NullPointerException.
        sceneItems.clear();
        searchEdit.getEditableText().clear();
        resetSearchViews();
        resetSearchValues();
        // These values mirror the field initializers, so change both together when a default
        // changes.
        keywordType = SearchConditions.DEFAULT_TITLE;
        firstSearchKey = SearchConditions.AUTORESERVE_NO;
        periodType = SearchConditions.DEFAULT_CHANNEL_TYPE;
        channelKey = SearchConditions.DEFAULT_EMPTY;
        orderType = SearchConditions.DEFAULT_PLAY;
        channelType = SearchConditions.DEFAULT_AUTORESERVE;
        genreType = SearchConditions.DEFAULT_GENRE;
        dateFilter = SearchConditions.SORT_KEY_DATE;
        durationType = SearchConditions.SORT_ORDER_DESC;
        keyword = "";
        sceneThirdKey = "";
        channelCode = "0";
        sceneSecondKey = "1";
        sceneEnd = "";
        endDate = "";
        cachedProgramQuery = ProgramSearchParams.defaultTitle;
        broadcastType = ProgramSearchParams.defaultChType;
        currentSortKey = ProgramSearchParams.defaultGenre;
    }

    static FrameLayout getEmptyContainer(RecordListFragment fragment) {
        return fragment.emptyContainer;
    }

    static void setDialog(RecordListFragment fragment, AlertDialog dialog) {
        fragment.dialog = dialog;
    }
}
