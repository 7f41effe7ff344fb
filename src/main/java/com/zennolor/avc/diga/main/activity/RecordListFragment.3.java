package com.zennolor.avc.diga.main.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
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
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.utility.FloatingButton;
import com.zennolor.avc.diga.main.utility.SwipeAndShareView;

import dmr.control.DmrController;

import app.dlc.ContentRecord;
import app.dlc.DownloadTaskHandler;

import app.epg.model.CategoryInfo;
import app.epg.model.OptionList;
import app.epg.model.SceneInfo;
import app.epg.model.ScheduleEntry;
import app.epg.model.TrackSet;

import app.parse.ConnectionState;
import parse.MediaItem;

import app.remote.ApiRequestTask;
import app.remote.DigaApiClient;
import app.remote.TransactionMonitor;

import app.ui.AppUtils;
import app.ui.BackgroundWorker;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;

/**
 * Fragment that lists recordings and runs program and scene searches through searchService. Search
 * callbacks may arrive off the main thread, so every view change is posted with runOnUiThread.
 */
public class RecordListFragment extends Fragment implements View.OnClickListener {
    /**
     * Static, so the flag is shared by every instance of this fragment, not kept per screen.
     */
    private static boolean clickEnabled;
    private static int maxByteLength = 511;
    private RelativeLayout buttonLayout;
    private RelativeLayout footerRoot;
    private String[] optionNames;
    private RelativeLayout conditionLayout;
    private String currentKey;
    private TableLayout conditionTable;
    private EditText searchEdit;
    private TabHost tabHost;
    private TabWidget tabWidget;
    private MOJApplication application = null;
    private DmrController dmrController = null;
    private DigaApiClient searchService = null;
    private TransactionMonitor playbackController = null;
    private boolean isCompact = false;
    private boolean isPaused = false;
    private SwipeAndShareView swipeShareView = null;
    private ConnectionState connection = null;
    private float titleTextSize = 15.0F;
    private final int columnCount;
    private final int downloadTab;
    private final int maxRetryCount;
    private AlertDialog dialog;
    private AlertDialog dialog2;
    private FloatingButton floatingButton;
    private Timer refreshTimer;
    private Handler uiHandler;
    private ImageView nextArrow;
    private ImageView leftArrow;
    private int currentPage;
    private ApiRequestTask pageInfo;
    private BackgroundWorker programManager;
    private FrameLayout emptyContainer;
    private ListView resultList;
    private TextView messageView;
    private SwipeRefreshLayout swipeRefresh;
    private RecordListAdapter2 recordAdapter;
    private RecordListAdapter categoryAdapter;
    private SceneSearchAdapter channelListAdapter;
    private LinearLayout contentLayout;
    private LinearLayout footerLayout;
    private ArrayList<DeviceEntry> sceneItems;
    private ImageView thumbnailView;
    private Button searchButton;
    private String channelName;
    private String firstSearchKey;
    private String programSearchText;
    private String periodType;
    private String channelKey;
    private String broadcastType;
    private String channelType;
    private String genreType;
    private String dateFilter;
    private String durationType;
    private final int rowLimit;
    private String sceneThirdKey;
    private String keyword;
    private String genreCode;
    private String channelCode;
    private String sceneSecondKey;
    private String sceneEnd;
    private String endDate;
    private String orderType;
    private String cachedProgramQuery;
    private String currentSortKey;
    private int sceneLoadOffset;
    private int loadOffset;
    private int rowCount;
    private RecordActionListener listener;
    private long lastUpdateTime;
    private AlertDialog errorDialog;
    private DownloadTaskHandler.TaskListener downloadListener;
    /**
     * Each item is held weakly, so this list alone never keeps a RecordItem reachable. Additions
     * lock on the list itself.
     */
    ArrayList<WeakReference<RecordItem>> pendingItemRefs;
    private TransactionMonitor.TransactionListener downloadTask;
    private int[] colorIds;
    private int[] pageCounts;
    private int[] colWidths;
    private int[] margins;
    private int[] cellCounts;
    private String[] optionValues;
    private String[] defaultKeys;
    private int[][] conditionLabelRes;
    private int[][] allValueRes;
    private int[][] conditionValueRes;
    private int[][] broadcastTypeRes;
    private int[][] cellIds;
    private int[][] buttonIds;
    private int[][] iconIds;
    private int[][] textIds;
    private int selectedRow;

    private class DeviceEntry {
        TrackSet deviceInfo;
    }

    /**
     * One row of the program result list. The field names do not match what the search callback
     * stores in them: selected holds the audio flag, and cancelled holds the video flag.
     */
    class RecordItem {
        ScheduleEntry item;
        String title;
        int position;
        String statusText;
        boolean selected = false;
        boolean cancelled = false;
        /**
         * Set to 3 when the matching content record has status 2. Otherwise it is copied from the
         * download task's state.
         */
        int downloadProgress = 0;
        /**
         * Set to 100 for a status-2 record. Otherwise it is copied from the download task's
         * progress.
         */
        int downloadProgress2 = 0;
        boolean failed = false;

        private RecordItem() {
        }
    }

    class ItemViewHolder {
        public LinearLayout rootLayout;
        public RelativeLayout buttonLayout;
        public ImageView thumbImage;
        public ImageView checkImage;
        public TextView deviceNameLabel;
        public TextView durationText;
        public ImageView errorDetectImage;
        public TextView reserveLabel;
        public TextView extraInfoText;
        public ImageView badgeImage;
        public RelativeLayout downloadLayout;
        public ImageView downloadImage;
        public ImageView deleteImage;
        public ProgressBar progressBar;

        private ItemViewHolder() {
        }
    }

    static SceneSearchAdapter getSceneAdapter(RecordListFragment recordListFragment) {
        return recordListFragment.channelListAdapter;
    }

    static void initItemView(RecordListFragment recordListFragment, View view, int i) {
        recordListFragment.setupItemView(view, i);
    }

    /**
     * Requests one page of program results starting at offset i2. Results are appended to the item
     * list. An offset of 0 starts a fresh search and also resets loadOffset.
     */
    private void searchPrograms(int i, final int i2) {
        if (i2 == 0) {
            this.loadOffset = 0;
        }
        // pageInfo always holds the most recently started request. A new search replaces it.
        this.pageInfo = this.searchService.startProgramSearch(i, i2, this.programSearchText, this.channelKey, this.dateFilter, this.durationType, this.channelName, this.periodType, this.broadcastType, this.genreType, this.channelType, this.firstSearchKey, new DigaApiClient.FileCallback() {

            @Override
            public void onResult(int i3, String str, String str2, String str3, int i4, int i5, ArrayList<ScheduleEntry> arrayList) {
                // The result can arrive after the fragment has left the screen. Every branch below
                // needs getActivity() and the views, so a detached or inactive fragment drops the
                // result here.
                if (RecordListFragment.this.isDetached() || RecordListFragment.this.getActivity() == null || !RecordListFragment.this.isActive()) {
                    return;
                }
                // Only status 1 carries data. Status 3 ends quietly, with no message and no view
                // change. Any other status shows the generic search-failed error.
                if (i3 != 1) {
                    if (i3 == 3) {
                        return;
                    }
                    RecordListFragment.showErrorMessage(RecordListFragment.this, null, RecordListFragment.this.getString(com.zennolor.avc.diga.moj.R.string.error_searchrec_failed));
                    RecordListFragment.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            RecordListFragment.getContentLayout(RecordListFragment.this).findViewById(com.zennolor.avc.diga.moj.R.id.program_loading).setVisibility(8);
                            if (RecordListFragment.getEmptyContainer(RecordListFragment.this).isShown()) {
                                RecordListFragment.getEmptyContainer(RecordListFragment.this).setVisibility(4);
                            }
                            // The "no contents" message appears only when nothing is listed yet. A
                            // failure on a later page leaves the rows already shown in place.
                            if (RecordListFragment.getRecordAdapter(RecordListFragment.this).getCount() == 0) {
                                if (RecordListFragment.getListView(RecordListFragment.this).isShown()) {
                                    RecordListFragment.getListView(RecordListFragment.this).setVisibility(4);
                                }
                                if (!RecordListFragment.getMessageView(RecordListFragment.this).isShown()) {
                                    RecordListFragment.getMessageView(RecordListFragment.this).setText(com.zennolor.avc.diga.moj.R.string.allreclist_nocontents);
                                    RecordListFragment.getMessageView(RecordListFragment.this).setVisibility(0);
                                }
                            }
                        }
                    });
                } else if (str.equals("OK")) {
                    // A reply of "OK" with i5 == 0 means an empty page. The else branch then hides
                    // the list and shows the no-contents text.
                    if (i5 > 0) {
                        RecordListFragment.setSearchIndexC(RecordListFragment.this, i4);
                        // Next offset is the current offset plus the number returned. For example,
                        // offset 20 with 10 results gives 30.
                        RecordListFragment.setProgramIndex(RecordListFragment.this, i2 + i5);
                        for (int i6 = 0; i6 < arrayList.size(); i6++) {
                            RecordItem recordItem = new RecordItem();
                            recordItem.item = arrayList.get(i6);
                            OptionList imageList = RecordListFragment.getApplication3(RecordListFragment.this).findDevice(recordItem.item.programId);
                            recordItem.selected = imageList.getHasAudio();
                            boolean hasVideo = recordItem.cancelled = imageList.getHasVideo();
                            ArrayList<ContentRecord> listRecordsFor;
                            // Content records are looked up only when the device reports audio or
                            // video for this program. Otherwise position is forced to 0.
                            if ((recordItem.selected || hasVideo)
                                    && (listRecordsFor = RecordListFragment.getContentProvider(RecordListFragment.this).listRecordsFor(recordItem.item.metadata, 0)) != null
                                    && listRecordsFor.size() > 0) {
                                // The first record that has status 2 or a live download task
                                // decides the row state, and the loop stops there. If none
                                // matches, position keeps its default of 0.
                                for (int i7 = 0; i7 < listRecordsFor.size(); i7++) {
                                    int i8 = listRecordsFor.get(i7).recordId;
                                    // A status-2 record is shown with state 3 and progress 100,
                                    // and with no status text.
                                    if (listRecordsFor.get(i7).status == 2) {
                                        recordItem.position = i8;
                                        recordItem.downloadProgress = 3;
                                        recordItem.downloadProgress2 = 100;
                                        recordItem.statusText = "";
                                        break;
                                    }
                                    DownloadTaskHandler.DownloadTask findTaskById = RecordListFragment.getContentProvider(RecordListFragment.this).findTaskById(i8);
                                    if (findTaskById != null) {
                                        recordItem.position = i8;
                                        recordItem.downloadProgress = findTaskById.getState();
                                        recordItem.downloadProgress2 = findTaskById.getProgress();
                                        recordItem.statusText = findTaskById.getStatusMessage();
                                        // Only items with a live task are registered here.
                                        // Status-2 records skip this step.
                                        RecordListFragment.loadProgramThumbnail(RecordListFragment.this, recordItem);
                                        break;
                                    }
                                }
                            } else {
                                recordItem.position = 0;
                            }
                            String str4 = recordItem.item.extraText;
                            // An item goes into pendingItemRefs only when both extraText and
                            // imageUrl are non-empty.
                            if (str4 != null && !str4.isEmpty()) {
                                String str5 = recordItem.item.imageUrl;
                                if (str5 != null && !str5.isEmpty()) {
                                    // The lock is needed because pendingItemRefs is also filled
                                    // through addWeakItem, and this callback's thread is not
                                    // fixed.
                                    synchronized (RecordListFragment.this.pendingItemRefs) {
                                        RecordListFragment.this.pendingItemRefs.add(new WeakReference<>(recordItem));
                                    }
                                }
                            }
                            long j = recordItem.item.startMillis;
                            // A new formatter is built for every item. The pattern comes from the
                            // string resources.
                            DateFormat dateFormat = AppUtils.createTokyoFormat(RecordListFragment.this.getString(com.zennolor.avc.diga.moj.R.string.wal_date_format));
                            // Integer division drops the remainder. For example, 5430 / 60 gives
                            // 90, and the leftover 30 is lost.
                            int minutes = recordItem.item.repeatCount / 60;
                            recordItem.title = dateFormat.format(new Date(j)) + RecordListFragment.this.getString(com.zennolor.avc.diga.moj.R.string.wal_duration_format_m, Integer.valueOf(minutes));
                            RecordListFragment.getItemViews(RecordListFragment.this).add(recordItem);
                        }
                        // The loading indicator is hidden here only when the selected index equals
                        // the value from getSearchIndexA. Otherwise it stays visible.
                        if (RecordListFragment.getSelectedIndex(RecordListFragment.this) == RecordListFragment.getSearchIndexA(RecordListFragment.this)) {
                            RecordListFragment.getContentLayout(RecordListFragment.this).findViewById(com.zennolor.avc.diga.moj.R.id.program_loading).setVisibility(8);
                        }
                        // View changes must run on the main thread. Visibility values are the View
                        // constants: 0 is VISIBLE, 4 is INVISIBLE and 8 is GONE.
                        RecordListFragment.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (RecordListFragment.getEmptyContainer(RecordListFragment.this).isShown()) {
                                    RecordListFragment.getEmptyContainer(RecordListFragment.this).setVisibility(4);
                                }
                                if (!RecordListFragment.getListView(RecordListFragment.this).isShown()) {
                                    RecordListFragment.getListView(RecordListFragment.this).setVisibility(0);
                                }
                                if (RecordListFragment.getMessageView(RecordListFragment.this).isShown()) {
                                    RecordListFragment.getMessageView(RecordListFragment.this).setVisibility(4);
                                }
                                // The adapter is notified only after every item of the page has
                                // been added. This keeps the list from redrawing once per item.
                                RecordListFragment.getRecordAdapter(RecordListFragment.this).notifyDataSetChanged();
                                RecordListFragment.getListView(RecordListFragment.this).invalidate();
                            }
                        });
                    } else {
                        RecordListFragment.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                RecordListFragment.getContentLayout(RecordListFragment.this).findViewById(com.zennolor.avc.diga.moj.R.id.program_loading).setVisibility(8);
                                if (RecordListFragment.getEmptyContainer(RecordListFragment.this).isShown()) {
                                    RecordListFragment.getEmptyContainer(RecordListFragment.this).setVisibility(4);
                                }
                                if (RecordListFragment.getListView(RecordListFragment.this).isShown()) {
                                    RecordListFragment.getListView(RecordListFragment.this).setVisibility(4);
                                }
                                if (!RecordListFragment.getMessageView(RecordListFragment.this).isShown()) {
                                    RecordListFragment.getMessageView(RecordListFragment.this).setText(com.zennolor.avc.diga.moj.R.string.allreclist_nocontents);
                                    RecordListFragment.getMessageView(RecordListFragment.this).setVisibility(0);
                                }
                            }
                        });
                    }
                } else {
                    // A non-empty message from the reply (str3) is shown as it is. A null or empty
                    // one falls back to the generic failure text.
                    if (str3 == null || str3.isEmpty()) {
                        RecordListFragment.showErrorMessage(RecordListFragment.this, null, RecordListFragment.this.getString(com.zennolor.avc.diga.moj.R.string.error_searchrec_failed));
                    } else {
                        RecordListFragment.showErrorMessage(RecordListFragment.this, null, str3);
                    }
                    RecordListFragment.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            RecordListFragment.getContentLayout(RecordListFragment.this).findViewById(com.zennolor.avc.diga.moj.R.id.program_loading).setVisibility(8);
                            if (RecordListFragment.getEmptyContainer(RecordListFragment.this).isShown()) {
                                RecordListFragment.getEmptyContainer(RecordListFragment.this).setVisibility(4);
                            }
                            if (RecordListFragment.getRecordAdapter(RecordListFragment.this).getCount() == 0) {
                                if (RecordListFragment.getListView(RecordListFragment.this).isShown()) {
                                    RecordListFragment.getListView(RecordListFragment.this).setVisibility(4);
                                }
                                if (!RecordListFragment.getMessageView(RecordListFragment.this).isShown()) {
                                    RecordListFragment.getMessageView(RecordListFragment.this).setText(com.zennolor.avc.diga.moj.R.string.allreclist_nocontents);
                                    RecordListFragment.getMessageView(RecordListFragment.this).setVisibility(0);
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

    static void loadProgramThumbnail(RecordListFragment recordListFragment, RecordItem recordItem) {
        recordListFragment.addWeakItem(recordItem);
    }

    /**
     * Runs a scene search with the stored scene conditions. Results are appended to the scene
     * list, with no offset reset and no loading indicator, unlike searchPrograms.
     */
    private void searchScenes(int i) {
        this.pageInfo = this.searchService.startUpdateRequest(i, this.sceneThirdKey, this.keyword, this.genreCode, this.channelCode, this.sceneSecondKey, this.sceneEnd, this.endDate, new DigaApiClient.RecordCallback() {

            @Override
            public void onResult(int i2, String str, String str2, String str3, int i3, ArrayList<SceneInfo> arrayList) {
                // Same guard as the program search: a result that arrives after the fragment has
                // left the screen is dropped.
                if (RecordListFragment.this.isDetached() || RecordListFragment.this.getActivity() == null || !RecordListFragment.this.isActive()) {
                    return;
                }
                // Status 3 returns without any UI change. Any other status other than 1 shows the
                // generic failure text.
                if (i2 != 1) {
                    if (i2 == 3) {
                        return;
                    }
                    RecordListFragment.showErrorMessage(RecordListFragment.this, null, RecordListFragment.this.getString(com.zennolor.avc.diga.moj.R.string.error_searchrec_failed));
                    RecordListFragment.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (RecordListFragment.getEmptyContainer(RecordListFragment.this).isShown()) {
                                RecordListFragment.getEmptyContainer(RecordListFragment.this).setVisibility(4);
                            }
                            // The no-scene message appears only while the scene adapter is empty.
                            // Earlier results stay on screen.
                            if (RecordListFragment.getSceneAdapter(RecordListFragment.this).getCount() == 0) {
                                if (RecordListFragment.getListView(RecordListFragment.this).isShown()) {
                                    RecordListFragment.getListView(RecordListFragment.this).setVisibility(4);
                                }
                                if (!RecordListFragment.getMessageView(RecordListFragment.this).isShown()) {
                                    RecordListFragment.getMessageView(RecordListFragment.this).setText(com.zennolor.avc.diga.moj.R.string.msg_search_noscene);
                                    RecordListFragment.getMessageView(RecordListFragment.this).setVisibility(0);
                                }
                            }
                        }
                    });
                } else if (str.equals("OK")) {
                    // If i3 is 0 or less, the arrayList is not read at all. The empty-state text
                    // is shown instead.
                    if (i3 > 0) {
                        for (int i4 = 0; i4 < arrayList.size(); i4++) {
                            SceneInfo sceneInfo = arrayList.get(i4);
                            RecordListFragment.getSearchItems(RecordListFragment.this).add(sceneInfo);
                        }
                        RecordListFragment.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (RecordListFragment.getEmptyContainer(RecordListFragment.this).isShown()) {
                                    RecordListFragment.getEmptyContainer(RecordListFragment.this).setVisibility(4);
                                }
                                if (!RecordListFragment.getListView(RecordListFragment.this).isShown()) {
                                    RecordListFragment.getListView(RecordListFragment.this).setVisibility(0);
                                }
                                if (RecordListFragment.getMessageView(RecordListFragment.this).isShown()) {
                                    RecordListFragment.getMessageView(RecordListFragment.this).setVisibility(4);
                                }
                                RecordListFragment.getSceneAdapter(RecordListFragment.this).notifyDataSetChanged();
                                RecordListFragment.getListView(RecordListFragment.this).invalidate();
                            }
                        });
                    } else {
                        RecordListFragment.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (RecordListFragment.getEmptyContainer(RecordListFragment.this).isShown()) {
                                    RecordListFragment.getEmptyContainer(RecordListFragment.this).setVisibility(4);
                                }
                                if (RecordListFragment.getListView(RecordListFragment.this).isShown()) {
                                    RecordListFragment.getListView(RecordListFragment.this).setVisibility(4);
                                }
                                if (!RecordListFragment.getMessageView(RecordListFragment.this).isShown()) {
                                    RecordListFragment.getMessageView(RecordListFragment.this).setText(com.zennolor.avc.diga.moj.R.string.msg_search_noscene);
                                    RecordListFragment.getMessageView(RecordListFragment.this).setVisibility(0);
                                }
                            }
                        });
                    }
                } else {
                    if (str3 == null || str3.isEmpty()) {
                        RecordListFragment.showErrorMessage(RecordListFragment.this, null, RecordListFragment.this.getString(com.zennolor.avc.diga.moj.R.string.error_searchrec_failed));
                    } else {
                        RecordListFragment.showErrorMessage(RecordListFragment.this, null, str3);
                    }
                    RecordListFragment.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (RecordListFragment.getEmptyContainer(RecordListFragment.this).isShown()) {
                                RecordListFragment.getEmptyContainer(RecordListFragment.this).setVisibility(4);
                            }
                            if (RecordListFragment.getSceneAdapter(RecordListFragment.this).getCount() == 0) {
                                if (RecordListFragment.getListView(RecordListFragment.this).isShown()) {
                                    RecordListFragment.getListView(RecordListFragment.this).setVisibility(4);
                                }
                                if (!RecordListFragment.getMessageView(RecordListFragment.this).isShown()) {
                                    RecordListFragment.getMessageView(RecordListFragment.this).setText(com.zennolor.avc.diga.moj.R.string.msg_search_noscene);
                                    RecordListFragment.getMessageView(RecordListFragment.this).setVisibility(0);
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

    static void applyDeviceInfo(RecordListFragment recordListFragment, MediaItem mediaItem) {
        recordListFragment.addToWatchLater(mediaItem);
    }

    /**
     * sceneItems is cleared on the caller's thread before the fetch starts. It stays empty until
     * the background callback fills it.
     */
    private void loadTrackSets() {
        this.sceneItems.clear();
        new Thread(new Runnable() {
            @Override
            public void run() {
                RecordListFragment.getSearchService(RecordListFragment.this).fetchTrackSets(new DigaApiClient.TrackSetCallback() {
                    @Override
                    public void onResult(int i, String str, String str2, String str3, ArrayList<TrackSet> arrayList) {
                        // Any status other than 1 leaves sceneItems empty.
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
        recordListFragment.applyCategory(categoryInfo);
    }

    static EditText getSearchEdit(RecordListFragment recordListFragment) {
        return recordListFragment.searchEdit;
    }

    static void resetState(RecordListFragment recordListFragment) {
        recordListFragment.resetSceneReloadState();
    }

    /**
     * The flag value 2 is InputMethodManager.HIDE_NOT_ALWAYS. The window token comes from the
     * search field, so that field must already be attached to a window.
     */
    private void hideKeyboard() {
        ((InputMethodManager) getActivity().getSystemService("input_method"))
                .hideSoftInputFromWindow(this.searchEdit.getWindowToken(), 2);
    }

    static DigaApiClient getSearchService(RecordListFragment recordListFragment) {
        return recordListFragment.searchService;
    }

    static boolean isNameAllowed(RecordListFragment recordListFragment, String str) {
        return recordListFragment.fitsWithinLimit(str);
    }

    /**
     * Search conditions are reset before the tab changes, so the new tab never starts with the old
     * tab's conditions. The footer is always hidden afterwards.
     */
    private void selectTab(int i) {
        resetSearchConditions();
        this.tabHost.setCurrentTab(i);
        this.footerRoot.setVisibility(8);
        // In compact mode the floating button goes back to the scene search action. Clearing
        // isCompact makes this happen only once per compact period.
        if (this.isCompact) {
            this.floatingButton.setContent(3, getString(com.zennolor.avc.diga.moj.R.string.disp_scenesearch), com.zennolor.avc.diga.moj.R.drawable.btn_search_w);
            this.isCompact = false;
        }
    }

    static AlertDialog getMainDialog(RecordListFragment recordListFragment) {
        return recordListFragment.dialog;
    }

    static boolean isValidValue(RecordListFragment recordListFragment, String str) throws UnsupportedEncodingException {
        return recordListFragment.isValidMs932Text(str);
    }

    // Shift_JIS lead byte range
    private boolean isShiftJisLead(int i) {
        return 159 <= i && i <= 252;
    }

    static SwipeAndShareView getSwipeShareView(RecordListFragment recordListFragment) {
        return recordListFragment.swipeShareView;
    }

    static void initSwipeArea(RecordListFragment recordListFragment, View view) {
        recordListFragment.hideWithAnimation(view);
    }

    /**
     * A click passes only strictly more than 500 ms after lastUpdateTime. For example, with
     * lastUpdateTime at 1000, clicks are allowed from 1501.
     */
    private boolean isClickAllowed() {
        return System.currentTimeMillis() > this.lastUpdateTime + 500;
    }

    static SwipeRefreshLayout getRefreshLayout(RecordListFragment recordListFragment) {
        return recordListFragment.swipeRefresh;
    }

    static void updateView(RecordListFragment recordListFragment, View view) {
        recordListFragment.refreshView(view);
    }

    /**
     * Three inclusive ranges: 129 to 132, 136 to 159, and 224 to 234. Values 133 to 135 fail, as
     * does 235.
     */
    private boolean isHalfWidthCode(int i) {
        return (129 <= i && i <= 132) || (136 <= i && i <= 159) || (224 <= i && i <= 234);
    }

    static TabHost getTabHost(RecordListFragment recordListFragment) {
        return recordListFragment.tabHost;
    }

    static int getMediaIndex(RecordListFragment recordListFragment, MediaItem mediaItem, String str) {
        return recordListFragment.findMediaIndex(mediaItem, str);
    }

    // Shift_JIS trail byte range
    private boolean isDoubleByteRange(int i) {
        // 127 falls in neither range, so it is rejected. Values from 64 to 126 and from 128 to 252
        // pass.
        return (64 <= i && i <= 126) || (128 <= i && i <= 252);
    }

    static BackgroundWorker getProgramManager(RecordListFragment recordListFragment) {
        return recordListFragment.programManager;
    }

    static void updatePageNumber(RecordListFragment recordListFragment, int i) {
        recordListFragment.refreshListForMode(i);
    }

    /**
     * Compares the calling thread with the main looper's thread. This works without a Handler or
     * an attached activity.
     */
    static boolean isMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    static Timer getRefreshTimer(RecordListFragment recordListFragment) {
        return recordListFragment.refreshTimer;
    }

    static void requestPage(RecordListFragment recordListFragment, int i, int i2) {
        recordListFragment.loadPage(i, i2);
    }

    static TransactionMonitor getPlaybackController(RecordListFragment recordListFragment) {
        return recordListFragment.playbackController;
    }

    static void searchWithOffset(RecordListFragment recordListFragment, int i, int i2) {
        recordListFragment.searchPrograms(i, i2);
    }

    static LinearLayout getFooterLayout(RecordListFragment recordListFragment) {
        return recordListFragment.footerLayout;
    }

    static void startSceneSearch(RecordListFragment recordListFragment, int i) {
        recordListFragment.searchScenes(i);
    }
}
