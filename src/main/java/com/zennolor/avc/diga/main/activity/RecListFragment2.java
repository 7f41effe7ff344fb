package com.zennolor.avc.diga.main.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.utility.FloatingButton;
import com.zennolor.avc.diga.moj.R;

import app.device2.DeviceRecord;
import app.dlc.ContentRecord;
import app.dlc.DownloadTaskHandler;
import app.dlna.control.DeviceScanner;
import app.epg.model.RecordingInfo;
import app.epg.model.OptionList;
import app.epg.model.ScheduleEntry;
import app.parse.ConnectionState;
import app.parse.MediaItem;
import app.remote.BaseApiRequest;
import app.remote.DigaApiClient;
import app.remote.MatomeListingRequest;
import app.remote.RecordingListing;
import app.remote.RemoteApi;
import app.remote.StatusMonitor;
import app.thumbnail.ThumbnailTaskHandler;
import app.ui.WebDialogBuilder;

import player.DlnaPlayerController;

import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;

/**
 * Record-list screen shown in fragment_reclist: the recordings of one recorder, either all of them
 * (RecordListLoader) or grouped into summaries (LoadSummaryTask) that open into their programmes
 * (ProgramListLoader). Each recording plays here or on the playback device, downloads, is deleted,
 * renamed or added to watch later through its overflow menu.
 */
public class RecListFragment2 extends Fragment {

    /** Receives this screen's playback requests; MOJBrowserActivity implements it. */
    public interface RecListListener {
        /** Plays item on this phone from startPosition, a finished download's id or 0. */
        void onRendererAction(MediaItem item, ConnectionState connection, int startPosition);

        /** Plays item on the playback device; the three numbers go back to the page as they are. */
        void dispatchCommand(int tabNo, int tranId, int action, ConnectionState connection, MediaItem item);

        /** The renderer control button was tapped: answers the page's callback and closes the screen. */
        void showLoadingOrError(String callbackName);
    }

    /** Hears the recorder's address on this network, or null when it is not found. */
    interface ResultCallback {
        void onResult(String ipAddress);
    }

    /** One summary with the programmes loaded for it so far. */
    class SummaryItem {
        RecordingInfo recordingInfo;
        ArrayList<RecItem> children;
    }

    /** One recording row with the state of its download, if any. */
    class RecItem {
        ScheduleEntry entry;
        /** True for a recording played from its finished download. */
        boolean local;
        int downloadId;
        int contentId;
        int state;
        int progress;
        String statusMessage;
    }

    /** Rows per page in every list. */
    private static final int PAGE_SIZE = 20;
    /** Longest title accepted, in MS932 bytes (exclusive). */
    private static final int MAX_TITLE_BYTES = 511;

    /** Recordings whose delete or rename transaction (entry.imageUrl) is still pending. */
    final ArrayList<WeakReference<RecItem>> pendingRefs = new ArrayList<>();
    /** Recordings listed while a transaction of theirs was pending on the recorder. */
    final ArrayList<WeakReference<RecItem>> pendingThumbnailItems = new ArrayList<>();

    private RecListListener recListListener = null;
    private View rootView = null;
    private ListView programListView = null;
    private ListView summaryListView = null;
    private ListView contentListView = null;
    private View recordFooter = null;
    private View programFooter = null;
    private View summaryFooter = null;
    private View summaryDetailLayout = null;
    private ImageView summaryImageView = null;
    private TextView emptyText = null;
    private View loadingView = null;
    private ProgramAdapter programAdapterAll = null;
    private ProgramAdapter programAdapter = null;
    private SummaryAdapter summaryAdapter = null;
    private final ArrayList<RecItem> recordItems = new ArrayList<>();
    private final ArrayList<SummaryItem> summaryItems = new ArrayList<>();
    /** The summary whose programmes are shown, or null. */
    private SummaryItem openSummary = null;
    private WeakReference<RecItem> pendingRef = new WeakReference<>(null);
    private String deviceKey = null;
    /** The page's request that opened this screen. */
    private ConnectionState remoteDevice = null;
    /** The page's renderer control callback, or null when the page gave none. */
    private String rendererCallback = null;
    private FloatingButton controlButton = null;
    private boolean deviceReady = false;
    private boolean summaryMode = false;
    private AlertDialog overflowDialog = null;
    /** The delete or edit-title dialog open over the overflow menu. */
    private AlertDialog editTitleDialog = null;
    private AlertDialog errorDialog = null;
    private BaseApiRequest pendingRequest = null;
    private int requestedOffset = -1;
    private int pageIndex = 0;
    private int pageLimit = 0;
    private int programPageIndex = 0;
    private int programTotal = 0;
    private int recordPageIndex = 0;
    private int recordTotal = 0;
    private boolean thumbnailLoading = false;
    private long lastActionTime = 0;
    /** Characters that passed the last title check before it stopped. */
    private int pendingPageCount = 0;
    /** Filter of the record list, as RecordingListing takes it; no filter by default. */
    private String searchKeyword = RecordingListing.defaultDiskId;
    private String sortDirection = RecordingListing.defaultTitle;
    private String lastSortOrder = RecordingListing.defaultChannelType;
    private String sortDateOrder = RecordingListing.defaultMylabelId;
    private String sortChannelOrder = RecordingListing.defaultPlay;
    private String sortTitleOrder = RecordingListing.defaultGenre;
    private String lastKeyword = RecordingListing.defaultAutoReserve;
    private String sortState = RecordingListing.defaultSearchDest;

    /** Download progress of the listed recordings; each update redraws the row on screen. */
    private final DownloadTaskHandler.TaskListener taskListener = new DownloadTaskHandler.TaskListener() {
        @Override
        public void onTaskUpdated(int recordId, MediaItem content, int state, int progress, String errorMessage) {
            ArrayList<RecItem> items = summaryMode && openSummary != null ? openSummary.children : recordItems;
            for (int i = 0; i < items.size(); i++) {
                RecItem item = items.get(i);
                if (item.downloadId == recordId || item.contentId == recordId) {
                    item.state = state;
                    item.progress = progress;
                    item.statusMessage = errorMessage;
                    item.local = state == 3;
                    redrawRow(item);
                    return;
                }
            }
        }
    };

    /**
     * Results of the delete ("030") and rename ("031") transactions: a rename takes its new title,
     * a delete drops the row; a failure shows the error and leaves the row as it was.
     */
    private final StatusMonitor.TransactionListener transactionListener = new StatusMonitor.TransactionListener() {
        @Override
        public void onTransactionsUpdated(ArrayList<StatusMonitor.TransactionRecord> records) {
            for (int i = 0; i < records.size(); i++) {
                StatusMonitor.TransactionRecord record = records.get(i);
                if (!record.oldFlag) {
                    finishTransaction(record, pendingRefs);
                    finishTransaction(record, pendingThumbnailItems);
                }
            }
        }

        @Override
        public void onTransactionDone(String transactionId) {
        }

        @Override
        public void onRefresh() {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_rec_list, container, false);
        programListView = (ListView) rootView.findViewById(R.id.program_list);
        summaryListView = (ListView) rootView.findViewById(R.id.summary_list);
        contentListView = (ListView) rootView.findViewById(R.id.content_list);
        emptyText = (TextView) rootView.findViewById(R.id.program_nocontents);
        loadingView = rootView.findViewById(R.id.reclist_loading);
        recordFooter = inflater.inflate(R.layout.pgmsearch_footer, programListView, false);
        programFooter = inflater.inflate(R.layout.pgmsearch_footer, summaryListView, false);
        summaryFooter = inflater.inflate(R.layout.pgmsearch_footer, contentListView, false);
        summaryDetailLayout = inflater.inflate(R.layout.reclist_summary_header, contentListView, false);
        summaryImageView = (ImageView) summaryDetailLayout.findViewById(R.id.summary_thumbnail);
        summaryDetailLayout.findViewById(R.id.summary_loading).setVisibility(View.GONE);
        controlButton = (FloatingButton) rootView.findViewById(R.id.reclist_renderer_control_button);
        controlButton.setContent(0, getString(R.string.play_control), R.drawable.fbtn_control_m);
        controlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recListListener.showLoadingOrError(rendererCallback);
            }
        });
        programListView.addFooterView(recordFooter, null, false);
        summaryListView.addFooterView(programFooter, null, false);
        contentListView.addHeaderView(summaryDetailLayout, null, false);
        contentListView.addFooterView(summaryFooter, null, false);
        programAdapterAll = new ProgramAdapter(recordItems);
        programListView.setAdapter(programAdapterAll);
        summaryAdapter = new SummaryAdapter();
        summaryListView.setAdapter(summaryAdapter);
        AbsListView.OnScrollListener pager = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalItems) {
                if (visibleCount > 0 && firstVisible + visibleCount >= totalItems) {
                    loadNextPage();
                }
            }
        };
        programListView.setOnScrollListener(pager);
        summaryListView.setOnScrollListener(pager);
        contentListView.setOnScrollListener(pager);
        rootView.findViewById(R.id.reclist_tab_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(false);
            }
        });
        rootView.findViewById(R.id.reclist_tab_summary).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(true);
            }
        });
        return rootView;
    }

    public void setRecListListener(RecListListener listener) {
        this.recListListener = listener;
    }

    /** Keeps the page's request (device id, update flag, callback) for this screen. */
    public void setRemoteDevice(ConnectionState request) {
        this.remoteDevice = request;
    }

    /**
     * Shows the recordings of deviceId, all of them, from the first page when update is set, the
     * recorder changed or nothing is loaded; the summaries load when their tab is opened. The
     * renderer control button shows when the page gave a callback.
     */
    public void showForDevice(boolean show, String deviceId, boolean update, String callbackName) {
        releaseListeners();
        deviceReady = show;
        rendererCallback = callbackName;
        controlButton.setVisibility(callbackName != null ? View.VISIBLE : View.GONE);
        getDeviceSearchHelper().addTaskListener(taskListener);
        getSessionHolder(this).addListener(transactionListener);
        if (!update && deviceId != null && deviceId.equals(deviceKey) && !recordItems.isEmpty()) {
            return;
        }
        deviceKey = deviceId;
        closeSubScreen();
        recordItems.clear();
        summaryItems.clear();
        recordPageIndex = recordTotal = pageIndex = pageLimit = 0;
        programAdapterAll.notifyDataSetChanged();
        summaryAdapter.notifyDataSetChanged();
        // Set so that showTab switches to the list of all recordings and loads its first page.
        summaryMode = true;
        showTab(false);
    }

    /** True while the screen is shown for a recorder and its results are taken. */
    public boolean isDeviceReady() {
        return deviceReady;
    }

    /** Stops the updates of the screen when another menu is chosen; its lists stay. */
    public void reloadDevices() {
        releaseListeners();
    }

    /** Stops the loads and the download and transaction updates; results that still arrive are dropped. */
    public void releaseListeners() {
        deviceReady = false;
        thumbnailLoading = false;
        if (pendingRequest != null) {
            pendingRequest.cancel(true);
            pendingRequest = null;
        }
        requestedOffset = -1;
        getDeviceSearchHelper().removeTaskListener(taskListener);
        getSessionHolder(this).removeListener(transactionListener);
        if (overflowDialog != null) {
            overflowDialog.dismiss();
            overflowDialog = null;
        }
    }

    /**
     * Takes the resume position reported for a played recording onto the selected row and redraws
     * it.
     */
    public void onRecordingUpdated(MediaItem item) {
        RecItem selected = pendingRef.get();
        if (selected == null || item == null || selected.entry.metadata == null) {
            return;
        }
        if (selected.entry.metadata.itemId != null && selected.entry.metadata.itemId.equals(item.itemId)) {
            selected.entry.metadata.position = item.position;
            selected.entry.hasSubtitle = true;
            redrawRow(selected);
        }
    }

    /** True while one summary's programmes are shown. */
    public boolean isSubScreenShown() {
        return openSummary != null;
    }

    /** Goes back from a summary's programmes to the summary list. */
    public void closeSubScreen() {
        if (openSummary == null) {
            return;
        }
        openSummary = null;
        thumbnailLoading = false;
        requestedOffset = -1;
        contentListView.setVisibility(View.GONE);
        summaryListView.setVisibility(summaryItems.isEmpty() ? View.GONE : View.VISIBLE);
        emptyText.setVisibility(summaryItems.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** Shows all recordings (false) or the summaries (true), loading the first page if none is there. */
    private void showTab(boolean summaries) {
        closeSubScreen();
        if (summaryMode == summaries) {
            return;
        }
        summaryMode = summaries;
        requestedOffset = 0;
        rootView.findViewById(R.id.reclist_tab_summary).setSelected(summaries);
        rootView.findViewById(R.id.reclist_tab_all).setSelected(!summaries);
        ListView shown = summaries ? summaryListView : programListView;
        (summaries ? programListView : summaryListView).setVisibility(View.GONE);
        shown.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        if (!(summaries ? summaryItems.isEmpty() : recordItems.isEmpty())) {
            return;
        }
        loadingView.setVisibility(View.VISIBLE);
        if (summaries) {
            programFooter.findViewById(R.id.program_loading).setVisibility(View.VISIBLE);
            new LoadSummaryTask(this, PAGE_SIZE, 0, MatomeListingRequest.sortByDate, MatomeListingRequest.orderDesc).run();
        } else {
            recordFooter.findViewById(R.id.program_loading).setVisibility(View.VISIBLE);
            new RecordListLoader(this, PAGE_SIZE, 0, RecordingListing.sortDate, RecordingListing.sortDesc).run();
        }
    }

    /** Opens item: its header with the thumbnail, then its first page of programmes. */
    private void openSummary(SummaryItem item) {
        openSummary = item;
        item.children.clear();
        programPageIndex = programTotal = 0;
        requestedOffset = 0;
        programAdapter = new ProgramAdapter(item.children);
        contentListView.setAdapter(programAdapter);
        ((TextView) summaryDetailLayout.findViewById(R.id.text_sum_title)).setText(item.recordingInfo.sortKey);
        summaryImageView.setVisibility(View.GONE);
        summaryListView.setVisibility(View.GONE);
        contentListView.setVisibility(View.VISIBLE);
        summaryFooter.findViewById(R.id.program_loading).setVisibility(View.VISIBLE);
        thumbnailLoading = true;
        new Thread(new ThumbnailLoader(this, item.recordingInfo)).start();
        new ProgramListLoader(this, PAGE_SIZE, 0, item, RecordingListing.sortDate, RecordingListing.sortAsc).run();
    }

    /** Requests the next page of the shown list when the pages so far did not reach the total. */
    private void loadNextPage() {
        if (!deviceReady) {
            return;
        }
        if (openSummary != null) {
            if (programPageIndex < programTotal && requestedOffset != programPageIndex) {
                requestedOffset = programPageIndex;
                new ProgramListLoader(this, PAGE_SIZE, programPageIndex, openSummary, RecordingListing.sortDate, RecordingListing.sortAsc).run();
            }
        } else if (summaryMode) {
            if (pageIndex < pageLimit && requestedOffset != pageIndex) {
                requestedOffset = pageIndex;
                new LoadSummaryTask(this, PAGE_SIZE, pageIndex, MatomeListingRequest.sortByDate, MatomeListingRequest.orderDesc).run();
            }
        } else if (recordPageIndex < recordTotal && requestedOffset != recordPageIndex) {
            requestedOffset = recordPageIndex;
            new RecordListLoader(this, PAGE_SIZE, recordPageIndex, RecordingListing.sortDate, RecordingListing.sortDesc).run();
        }
    }

    /** Rebinds the row that shows item, when it is on screen. */
    private void redrawRow(RecItem item) {
        ProgramAdapter adapter = summaryMode ? programAdapter : programAdapterAll;
        ListView listView = summaryMode ? contentListView : programListView;
        View row = listView.findViewWithTag(item);
        if (adapter != null && row != null) {
            adapter.getView(adapter.getPosition(item), row, listView);
        }
    }

    /** Applies record to the recordings in refs whose pending transaction it is. */
    private void finishTransaction(StatusMonitor.TransactionRecord record, ArrayList<WeakReference<RecItem>> refs) {
        synchronized (refs) {
            for (int i = refs.size() - 1; i >= 0; i--) {
                RecItem item = refs.get(i).get();
                if (item == null || !record.id.equals(item.entry.imageUrl)) {
                    continue;
                }
                refs.remove(i);
                item.entry.imageUrl = "";
                item.entry.extraText = "";
                if (!record.result.equals("OK")) {
                    showError(null, getString(record.job.equals("030") ? R.string.error_delete_content : R.string.error_edit_title));
                } else if (record.job.equals("031")) {
                    item.entry.startTimeText = record.title;
                } else if (record.job.equals("030")) {
                    recordItems.remove(item);
                    if (openSummary != null) {
                        openSummary.children.remove(item);
                    }
                }
                programAdapterAll.notifyDataSetChanged();
                if (programAdapter != null) {
                    programAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows message in a dialog (HTML, one at a time); calls from other threads are posted to the UI
     * thread.
     */
    void showError(final String title, final String message) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showError(title, message);
                }
            });
            return;
        }
        if (!deviceReady || errorDialog != null) {
            return;
        }
        WebDialogBuilder builder = new WebDialogBuilder(getActivity());
        builder.setContent(title, message.replace("\n", "<BR>"));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.ok), new Runnable() {
            @Override
            public void run() {
                errorDialog = null;
            }
        });
        errorDialog = (AlertDialog) builder.build();
        errorDialog.show();
    }

    /** Shows the recorder image in place of a thumbnail. */
    void showThumbnailFallback(String imageKey) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                summaryImageView.setImageResource(R.drawable.ic_diga);
                summaryImageView.setVisibility(View.VISIBLE);
            }
        });
    }

    /** Asks for confirmation, then deletes item on the recorder (DeleteConfirmClickListener). */
    private void deleteContent(RecItem item) {
        editTitleDialog = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.confirm_delete_content)
                .setPositiveButton(R.string.ok, new DeleteConfirmClickListener(this, item))
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        editTitleDialog = null;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        editTitleDialog = null;
                    }
                }).show();
    }

    /**
     * Opens the title editor for item; OK goes to TitleEditClickListener, which closes the dialog
     * only for a valid title.
     */
    private void editTitle(RecItem item) {
        View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_edittitle, null);
        EditText editText = (EditText) layout.findViewById(R.id.edittitle);
        TextView errorView = (TextView) layout.findViewById(R.id.edit_title_error_message);
        editText.setText(item.entry.startTimeText);
        editTitleDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.confirm_edit_title)
                .setView(layout)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        editTitleDialog = null;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        editTitleDialog = null;
                    }
                }).show();
        Button ok = editTitleDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        ok.setOnClickListener(new TitleEditClickListener(this, editText, errorView, item));
    }

    /** The title must stay under MAX_TITLE_BYTES bytes in MS932. */
    boolean isValidTitleLength(String title) {
        return title.getBytes(Charset.forName("MS932")).length < MAX_TITLE_BYTES;
    }

    /**
     * Every character must be printable and have an MS932 form; getPendingPageCount then tells how
     * many characters passed before the first that did not.
     */
    boolean isValidTitleChars(String title) {
        CharsetEncoder encoder = Charset.forName("MS932").newEncoder();
        pendingPageCount = 0;
        for (int i = 0; i < title.length(); i++) {
            char c = title.charAt(i);
            if (Character.isISOControl(c) || !encoder.canEncode(c)) {
                return false;
            }
            pendingPageCount++;
        }
        return true;
    }

    int getPendingPageCount() {
        return pendingPageCount;
    }

    AlertDialog getEditTitleDialog() {
        return editTitleDialog;
    }

    void setEditTitleDialog(AlertDialog dialog) {
        editTitleDialog = dialog;
    }

    /** Marks the summary's programmes with a finished download (state 3) to play from it. */
    void refreshProgramList(SummaryItem item) {
        for (int i = 0; i < item.children.size(); i++) {
            item.children.get(i).local = item.children.get(i).state == 3;
        }
    }

    /**
     * Rows of recordings (allreclist_list_cell): title, date and channel, unviewed mark, download
     * state, overflow menu and download button.
     */
    class ProgramAdapter extends ArrayAdapter<RecItem> {
        final RecListFragment2 fragment = RecListFragment2.this;

        /** The row's download button, made unclickable while a download is being prepared. */
        class ProgramHolder {
            View actionView;
        }

        ProgramAdapter(ArrayList<RecItem> items) {
            super(getActivity(), R.layout.allreclist_list_cell, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : getActivity().getLayoutInflater().inflate(R.layout.allreclist_list_cell, parent, false);
            ProgramHolder holder = (ProgramHolder) view.getTag(R.string.view_holder);
            if (holder == null) {
                holder = new ProgramHolder();
                holder.actionView = view.findViewById(R.id.btn_download_img);
                view.setTag(R.string.view_holder, holder);
            }
            RecItem item = getItem(position);
            view.setTag(item);
            ((TextView) view.findViewById(R.id.program_title)).setText(item.entry.startTimeText);
            ((TextView) view.findViewById(R.id.program_extrainfo)).setText(RecListFragment.describe(fragment, item.entry));
            view.findViewById(R.id.program_devicename).setVisibility(View.GONE);
            view.findViewById(R.id.program_reserve).setVisibility(View.GONE);
            view.findViewById(R.id.program_errordetect_img).setVisibility(View.GONE);
            view.findViewById(R.id.program_detail).setVisibility(View.GONE);
            view.findViewById(R.id.program_unviewed_img).setVisibility(item.entry.hasSubtitle ? View.INVISIBLE : View.VISIBLE);
            view.findViewById(R.id.btn_download_Layout).setVisibility(item.entry.isRepeat ? View.VISIBLE : View.INVISIBLE);
            RecListFragment.showTransferState(holder.actionView, (ProgressBar) view.findViewById(R.id.btn_download_progress),
                    view.findViewById(R.id.btn_error_img), item.state, item.progress);
            OverflowMenuClickListener menuListener = new OverflowMenuClickListener(this, item);
            view.setOnClickListener(menuListener);
            view.findViewById(R.id.program_menu).setOnClickListener(menuListener);
            holder.actionView.setOnClickListener(new DownloadClickListener(this, holder, item));
            return view;
        }
    }

    /** Rows of the summaries: title and channel; a tap opens the summary's programmes. */
    class SummaryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return summaryItems.size();
        }

        @Override
        public Object getItem(int position) {
            return summaryItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : getActivity().getLayoutInflater().inflate(R.layout.allreclist_list_cell, parent, false);
            final SummaryItem item = summaryItems.get(position);
            view.setTag(item);
            ((TextView) view.findViewById(R.id.program_title)).setText(item.recordingInfo.sortKey);
            ((TextView) view.findViewById(R.id.program_extrainfo)).setText(item.recordingInfo.title);
            view.findViewById(R.id.program_devicename).setVisibility(View.GONE);
            view.findViewById(R.id.program_reserve).setVisibility(View.GONE);
            view.findViewById(R.id.program_errordetect_img).setVisibility(View.GONE);
            view.findViewById(R.id.program_unviewed_img).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.program_btn_layout).setVisibility(View.GONE);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (canOperate(RecListFragment2.this)) {
                        lastActionTime = System.currentTimeMillis();
                        openSummary(item);
                    }
                }
            });
            return view;
        }
    }

    // Record list: pages of RecordListLoader.

    String getDeviceKey() {
        return deviceKey;
    }

    DigaApiClient getRecDeviceHelper() {
        return getApp(this).getDigaApiClient();
    }

    void runRequest(BaseApiRequest request) {
        pendingRequest = request;
    }

    String getSearchKeyword() {
        return searchKeyword;
    }

    String getSortDirection() {
        return sortDirection;
    }

    String getLastSortOrder() {
        return lastSortOrder;
    }

    String getSortDateOrder() {
        return sortDateOrder;
    }

    String getSortChannelOrder() {
        return sortChannelOrder;
    }

    String getSortTitleOrder() {
        return sortTitleOrder;
    }

    String getLastKeyword() {
        return lastKeyword;
    }

    String getSortState() {
        return sortState;
    }

    ArrayList<RecItem> getRecordItems() {
        return recordItems;
    }

    void setRecordTotal(int total) {
        recordTotal = total;
    }

    void setRecordPageIndex(int index) {
        recordPageIndex = index;
    }

    int getRecordLoadedCount() {
        return recordPageIndex;
    }

    int getRecordPageTotal() {
        return recordTotal;
    }

    View getRecordFooter() {
        return recordFooter;
    }

    TextView getEmptyTextView() {
        return emptyText;
    }

    ListView getRecordListView() {
        return programListView;
    }

    View getRecordLoadingView() {
        return loadingView;
    }

    ProgramAdapter getRecordAdapter() {
        return programAdapterAll;
    }

    // A summary's programmes: pages of ProgramListLoader.

    DownloadTaskHandler getDeviceSearchHelper() {
        return getApp(this).getDownloadTaskHandler();
    }

    void setProgramTotal(int total) {
        programTotal = total;
    }

    void setProgramPageIndex(int index) {
        programPageIndex = index;
    }

    int getProgramLoadedCount() {
        return programPageIndex;
    }

    int getProgramPageTotal() {
        return programTotal;
    }

    View getSummaryFooter() {
        return summaryFooter;
    }

    ProgramAdapter getProgramAdapter() {
        return programAdapter;
    }

    ListView getContentListView() {
        return contentListView;
    }

    // The summary thumbnail: ThumbnailLoader.

    /** The phone's player; no live thumbnail is requested while it plays. */
    DlnaPlayerController getRecHelper() {
        return getApp(this).getDlnaPlayerController();
    }

    /** The recorder connection: 1 remote, 2 connecting, 3 local, other values none. */
    int getPageCursor() {
        return getApp(this).getDlnaPlayerController().getConnectState();
    }

    /** Runs a thumbnail request once the recorder's status poll is idle. */
    DeviceScanner getDownloadHelper() {
        return getApp(this).getDeviceScanner();
    }

    ThumbnailTaskHandler getThumbnailHandler() {
        return getApp(this).getThumbnailTaskHandler();
    }

    boolean isThumbnailLoading() {
        return thumbnailLoading;
    }

    void setThumbnailLoading(boolean loading) {
        thumbnailLoading = loading;
    }

    View getSummaryDetailLayout() {
        return summaryDetailLayout;
    }

    ImageView getSummaryImageView() {
        return summaryImageView;
    }

    /** The loading view over the lists. */
    View getSummaryLoadingView() {
        return loadingView;
    }

    // Accessors for the helper classes of this screen.

    /** A tap is taken only 500 ms after the previous one. */
    static boolean canOperate(RecListFragment2 fragment) {
        return System.currentTimeMillis() > fragment.lastActionTime + 500;
    }

    /** A new action first closes a menu still open from the previous one. */
    static void beginAction(RecListFragment2 fragment) {
        if (fragment.overflowDialog != null) {
            fragment.overflowDialog.dismiss();
            fragment.overflowDialog = null;
        }
    }

    static void setLastActionTime(RecListFragment2 fragment, long time) {
        fragment.lastActionTime = time;
    }

    static MOJApplication getApp(RecListFragment2 fragment) {
        return (MOJApplication) fragment.getActivity().getApplication();
    }

    static String getDeviceKey(RecListFragment2 fragment) {
        return fragment.deviceKey;
    }

    static DownloadTaskHandler getDeviceSearchHelper(RecListFragment2 fragment) {
        return fragment.getDeviceSearchHelper();
    }

    /**
     * Asks on the UI thread in which of the recorder's takeout qualities to download, and hands the
     * chosen quality's value to callback, or null when the dialog is cancelled. Qualities without a
     * label are left out, as in the record list's quality dialog.
     */
    static void checkDeviceNetwork(final RecListFragment2 fragment, final ResultCallback callback) {
        fragment.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final OptionList options = getApp(fragment).findDevice(fragment.deviceKey);
                View view = fragment.getActivity().getLayoutInflater().inflate(R.layout.dialog_quality, null);
                final AlertDialog dialog = new AlertDialog.Builder(fragment.getActivity()).setView(view)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                callback.onResult(null);
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                callback.onResult(null);
                            }
                        }).create();
                // Row and option id: T720P1500 3, TVGA1500 1, TVGA650 4, TQVGA150 5.
                int[][] rows = {{R.id.quality_T720P1500, 3}, {R.id.quality_TVGA1500, 1}, {R.id.quality_TVGA650, 4}, {R.id.quality_TQVGA150, 5}};
                for (final int[] row : rows) {
                    TextView text = (TextView) view.findViewById(row[0]);
                    text.setText(options.getLabelById(row[1]));
                    text.setVisibility(options.getLabelById(row[1]) != null ? View.VISIBLE : View.GONE);
                    text.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            callback.onResult(options.getValueById(row[1]));
                        }
                    });
                }
                dialog.show();
            }
        });
    }

    /** Confirms a copy-once download twice before onConfirm runs. */
    static void waitForDownload(RecListFragment2 fragment, View button, Runnable onConfirm) {
        RecListFragment.askCopyOnce(fragment.getActivity(), button, onConfirm);
    }

    static void showMessage(RecListFragment2 fragment, String title, String message) {
        fragment.showError(title, message);
    }

    static void showErrorDialog(RecListFragment2 fragment, String title, String message) {
        fragment.showError(title, message);
    }

    static AlertDialog getOverflowDialog(RecListFragment2 fragment) {
        return fragment.overflowDialog;
    }

    static void setOverflowDialog(RecListFragment2 fragment, AlertDialog dialog) {
        fragment.overflowDialog = dialog;
    }

    static AlertDialog getEditTitleDialog(RecListFragment2 fragment) {
        return fragment.editTitleDialog;
    }

    static void setEditTitleDialog(RecListFragment2 fragment, AlertDialog dialog) {
        fragment.editTitleDialog = dialog;
    }

    static DigaApiClient getRecDeviceHelper(RecListFragment2 fragment) {
        return fragment.getRecDeviceHelper();
    }

    /** Watches the recorder's delete and rename transactions. */
    static StatusMonitor getSessionHolder(RecListFragment2 fragment) {
        return getApp(fragment).getStatusMonitor();
    }

    static boolean isSummaryMode(RecListFragment2 fragment) {
        return fragment.summaryMode;
    }

    static ProgramAdapter getProgramAdapter(RecListFragment2 fragment) {
        return fragment.programAdapter;
    }

    static ProgramAdapter getProgramAdapterAll(RecListFragment2 fragment) {
        return fragment.programAdapterAll;
    }

    static ListView getContentListView(RecListFragment2 fragment) {
        return fragment.contentListView;
    }

    static ListView getProgramListView(RecListFragment2 fragment) {
        return fragment.programListView;
    }

    static void setPendingRequest(RecListFragment2 fragment, BaseApiRequest request) {
        fragment.pendingRequest = request;
    }

    static ArrayList<SummaryItem> getSummaryItems(RecListFragment2 fragment) {
        return fragment.summaryItems;
    }

    static int getPageLimit(RecListFragment2 fragment) {
        return fragment.pageLimit;
    }

    static int getPageIndex(RecListFragment2 fragment) {
        return fragment.pageIndex;
    }

    static void setPageLimit(RecListFragment2 fragment, int total) {
        fragment.pageLimit = total;
    }

    static void setPageIndex(RecListFragment2 fragment, int count) {
        fragment.pageIndex = count;
    }

    /** The summary list's footer. */
    static View getProgramFooter(RecListFragment2 fragment) {
        return fragment.programFooter;
    }

    static TextView getEmptyText(RecListFragment2 fragment) {
        return fragment.emptyText;
    }

    static ListView getSummaryListView(RecListFragment2 fragment) {
        return fragment.summaryListView;
    }

    static View getSummaryLoadingView(RecListFragment2 fragment) {
        return fragment.loadingView;
    }

    static SummaryAdapter getSummaryAdapter(RecListFragment2 fragment) {
        return fragment.summaryAdapter;
    }

    /** Id of the finished download of item, or 0 when there is none. */
    static int findDownloadedRecordId(RecListFragment2 fragment, MediaItem item, String recType) {
        return fragment.getDeviceSearchHelper().findRecordIdByKey(recType, item, 2);
    }

    static WeakReference<RecItem> getPendingRef(RecListFragment2 fragment) {
        return fragment.pendingRef;
    }

    static void setPendingRef(RecListFragment2 fragment, WeakReference<RecItem> ref) {
        fragment.pendingRef = ref;
    }

    static RecListListener getRecListListener(RecListFragment2 fragment) {
        return fragment.recListListener;
    }

    static void deleteContent(RecListFragment2 fragment, RecItem item) {
        fragment.deleteContent(item);
    }

    static void editTitle(RecListFragment2 fragment, RecItem item) {
        fragment.editTitle(item);
    }

    static void addToWal(final RecListFragment2 fragment, MediaItem item) {
        RecListFragment.requestWatchLater(fragment, fragment.getRecDeviceHelper(), item, new ResultCallback() {
            @Override
            public void onResult(String message) {
                fragment.showError(null, message);
            }
        });
    }

    /**
     * Requests one page of summaries: count rows starting at startIndex, with the given sort key and
     * order, for the fragment's device.
     */
    class LoadSummaryTask implements Runnable {
        final RecListFragment2 fragment;
        final int count;
        final int startIndex;
        final String sortKey;
        final String sortOrder;

        LoadSummaryTask(RecListFragment2 object, int count, int startIndex, String sortKey, String sortOrder) {
            this.fragment = object;
            this.count = count;
            this.startIndex = startIndex;
            this.sortKey = sortKey;
            this.sortOrder = sortOrder;
        }

        @Override
        public void run() {
            // The returned request is stored as the fragment's pending request.
            RecListFragment2.setPendingRequest(this.fragment, RecListFragment2.getRecDeviceHelper(this.fragment).startSend(this.count, this.startIndex, RecListFragment2.getDeviceKey(this.fragment), this.sortKey, this.sortOrder, new SummaryDataCallback(this)));
        }

        /**
         * Receives one page of recording summaries for a LoadSummaryTask. It updates the fragment's list,
         * its empty text and its loading indicators.
         */
        class SummaryDataCallback implements DigaApiClient.ListResultCallback {
            final LoadSummaryTask task;

            SummaryDataCallback(LoadSummaryTask object) {
                this.task = object;
            }

            @Override
            public void onResult(int statusCode, String resultCode, String resultMsg, String errorDetail, int totalCount, int receivedCount, ArrayList<RecordingInfo> recordingInfos) {
                // Replies that arrive after the fragment is detached, has no activity, or the device is
                // not ready are dropped without any UI change.
                if (!this.task.fragment.isDetached() && this.task.fragment.getActivity() != null && this.task.fragment.isDeviceReady()) {
                    if (statusCode == 1) {
                        // resultCode is compared without a null check, so a status 1 reply must carry one.
                        if (resultCode.equals("OK")) {
                            RecListFragment2.setPageLimit(this.task.fragment, totalCount);
                            // Loaded count is the page start plus the rows received; for example, start 40
                            // with 20 received gives 60.
                            RecListFragment2.setPageIndex(this.task.fragment, this.task.startIndex + receivedCount);
                            RecListFragment2.SummaryItem summaryItem;
                            int i;
                            if (receivedCount > 0) {
                                // Iterates over the list itself rather than receivedCount. Every item
                                // starts with an empty children list.
                                for (i = 0; i < recordingInfos.size(); i++) {
                                    summaryItem = this.task.fragment.new SummaryItem();
                                    summaryItem.recordingInfo = (RecordingInfo) recordingInfos.get(i);
                                    summaryItem.children = new ArrayList();
                                    RecListFragment2.getSummaryItems(this.task.fragment).add(summaryItem);
                                }
                                // When the page index has reached the page limit there are no further
                                // pages, so the footer indicator is hidden.
                                if (RecListFragment2.getPageLimit(this.task.fragment) == RecListFragment2.getPageIndex(this.task.fragment)) {
                                    RecListFragment2.getProgramFooter(this.task.fragment).findViewById(R.id.program_loading).setVisibility(8);
                                }
                                this.task.fragment.getActivity().runOnUiThread(new RefreshListRunnable(this));
                            }
                            // A total of zero shows the no-content text. A zero-row page with a nonzero
                            // total changes nothing else.
                            if (totalCount == 0) {
                                RecListFragment2.getEmptyText(this.task.fragment).setText(R.string.summarylist_nocontent);
                                RecListFragment2.getEmptyText(this.task.fragment).setVisibility(0);
                                RecListFragment2.getSummaryListView(this.task.fragment).setVisibility(8);
                                RecListFragment2.getSummaryLoadingView(this.task.fragment).setVisibility(4);
                                this.task.fragment.getActivity().runOnUiThread(new HideLoadingAfterEmptyRunnable(this));
                                return;
                            }
                            return;
                        }
                        // The device's error detail is preferred. The generic failure string is used only
                        // when the detail is null or empty.
                        if (errorDetail == null || errorDetail.isEmpty()) {
                            RecListFragment2.showErrorDialog(this.task.fragment, null, this.task.fragment.getString(R.string.get_SummaryData_list_failed));
                        } else {
                            RecListFragment2.showErrorDialog(this.task.fragment, null, errorDetail);
                        }
                        // Rows already loaded stay visible. The no-content text appears only when the
                        // adapter is empty.
                        if (RecListFragment2.getSummaryAdapter(this.task.fragment).getCount() == 0) {
                            RecListFragment2.getEmptyText(this.task.fragment).setText(R.string.summarylist_nocontent);
                            RecListFragment2.getEmptyText(this.task.fragment).setVisibility(0);
                            RecListFragment2.getSummaryListView(this.task.fragment).setVisibility(8);
                        }
                        RecListFragment2.getSummaryLoadingView(this.task.fragment).setVisibility(4);
                        this.task.fragment.getActivity().runOnUiThread(new HideLoadingAfterErrorRunnable(this));
                    } else if (statusCode == 3) {
                        this.task.fragment.getActivity().runOnUiThread(new HideLoadingOnStatusThreeRunnable(this));
                    } else {
                        RecListFragment2.showErrorDialog(this.task.fragment, null, this.task.fragment.getString(R.string.get_SummaryData_list_failed));
                        if (RecListFragment2.getSummaryAdapter(this.task.fragment).getCount() == 0) {
                            RecListFragment2.getEmptyText(this.task.fragment).setText(R.string.summarylist_nocontent);
                            RecListFragment2.getEmptyText(this.task.fragment).setVisibility(0);
                            RecListFragment2.getSummaryListView(this.task.fragment).setVisibility(8);
                        }
                        RecListFragment2.getSummaryLoadingView(this.task.fragment).setVisibility(4);
                        this.task.fragment.getActivity().runOnUiThread(new HideLoadingOnUnknownRunnable(this));
                    }
                }
            }

            /**
             * Posted to the UI thread once the device reports zero recordings in total. It hides the footer's
             * loading indicator.
             */
            class HideLoadingAfterEmptyRunnable implements Runnable {
                final SummaryDataCallback callback;

                HideLoadingAfterEmptyRunnable(SummaryDataCallback object) {
                    this.callback = object;
                }

                @Override
                public void run() {
                    RecListFragment2.getProgramFooter(this.callback.task.fragment).findViewById(R.id.program_loading).setVisibility(8);
                }
            }

            /**
             * Posted after a status 1 reply whose result code is not OK, following the error dialog. It hides
             * the footer's loading indicator.
             */
            class HideLoadingAfterErrorRunnable implements Runnable {
                final SummaryDataCallback callback;

                HideLoadingAfterErrorRunnable(SummaryDataCallback object) {
                    this.callback = object;
                }

                @Override
                public void run() {
                    RecListFragment2.getProgramFooter(this.callback.task.fragment).findViewById(R.id.program_loading).setVisibility(8);
                }
            }

            /**
             * Posted when the reply has status code 3. It only hides the footer's loading indicator and shows
             * no dialog or empty text.
             */
            class HideLoadingOnStatusThreeRunnable implements Runnable {
                final SummaryDataCallback callback;

                HideLoadingOnStatusThreeRunnable(SummaryDataCallback object) {
                    this.callback = object;
                }

                @Override
                public void run() {
                    RecListFragment2.getProgramFooter(this.callback.task.fragment).findViewById(R.id.program_loading).setVisibility(8);
                }
            }

            /**
             * Posted for any status code other than 1 or 3, after the error dialog. It hides the footer's
             * loading indicator.
             */
            class HideLoadingOnUnknownRunnable implements Runnable {
                final SummaryDataCallback callback;

                HideLoadingOnUnknownRunnable(SummaryDataCallback object) {
                    this.callback = object;
                }

                @Override
                public void run() {
                    RecListFragment2.getProgramFooter(this.callback.task.fragment).findViewById(R.id.program_loading).setVisibility(8);
                }
            }

            /**
             * Runs on the UI thread after a page of summary rows has been appended. It hides the loading view
             * and redraws the list.
             */
            class RefreshListRunnable implements Runnable {
                final SummaryDataCallback callback;

                RefreshListRunnable(SummaryDataCallback object) {
                    this.callback = object;
                }

                @Override
                public void run() {
                    RecListFragment2.getSummaryLoadingView(this.callback.task.fragment).setVisibility(4);
                    RecListFragment2.getSummaryAdapter(this.callback.task.fragment).notifyDataSetChanged();
                    RecListFragment2.getSummaryListView(this.callback.task.fragment).invalidate();
                    // With an empty adapter, the no-content text replaces the list. Otherwise the list is
                    // shown and the text is hidden.
                    if (RecListFragment2.getSummaryAdapter(this.callback.task.fragment).getCount() == 0) {
                        RecListFragment2.getEmptyText(this.callback.task.fragment).setText(R.string.summarylist_nocontent);
                        RecListFragment2.getEmptyText(this.callback.task.fragment).setVisibility(0);
                        RecListFragment2.getSummaryListView(this.callback.task.fragment).setVisibility(8);
                        return;
                    }
                    RecListFragment2.getEmptyText(this.callback.task.fragment).setVisibility(8);
                    RecListFragment2.getSummaryListView(this.callback.task.fragment).setVisibility(0);
                }
            }
        }
    }

    /**
     * Download button handler. It checks that the recorder is on the same network, asks whether the
     * content can be taken out, then queues the download.
     */
    class DownloadClickListener implements View.OnClickListener {
        final RecListFragment2.ProgramAdapter adapter;
        final RecListFragment2.ProgramAdapter.ProgramHolder holder;
        final RecListFragment2.RecItem item;

        DownloadClickListener(RecListFragment2.ProgramAdapter adapter, RecListFragment2.ProgramAdapter.ProgramHolder holder, RecListFragment2.RecItem item) {
            this.adapter = adapter;
            this.holder = holder;
            this.item = item;
        }

        @Override
        public final void onClick(View view) {
            if (!RecListFragment2.canOperate(this.adapter.fragment)) {
                return;
            }
            RecListFragment2.beginAction(this.adapter.fragment);
            RecListFragment2.setLastActionTime(this.adapter.fragment, System.currentTimeMillis());
            // The button stays disabled for the whole attempt. Every failure path re-enables it. A
            // successful enqueue returns without doing so, so it stays disabled.
            this.holder.actionView.setClickable(false);
            // Device search and the network check run on a worker thread, not the UI thread.
            new Thread(new Runnable() {
                @Override // java.lang.Runnable
                public final void run() {
                    // findItemById must return a record for the device key, because recorder.session is read
                    // without a null check.
                    DeviceRecord recorder = RecListFragment2.getApp(DownloadClickListener.this.adapter.fragment).findItemById(RecListFragment2.getDeviceKey(DownloadClickListener.this.adapter.fragment));
                    Object deviceInfo = RecListFragment2.getDeviceSearchHelper(DownloadClickListener.this.adapter.fragment).searchDevice(recorder.session.getUdn());
                    // A null search result means the recorder is not on the same network. The user is
                    // told, and the button is re-enabled on the UI thread.
                    if (deviceInfo != null) {
                        RecListFragment2.checkDeviceNetwork(DownloadClickListener.this.adapter.fragment, new RecListFragment2.ResultCallback() {
                            @Override
                            public final void onResult(final String ipAddress) {
                                // A null address ends the attempt at once by re-enabling the button.
                                if (ipAddress != null) {
                                    new Thread(new Runnable() {
                                        @Override // java.lang.Runnable
                                        public final void run() {
                                            // Channel name "1" selects download type "2". Any other
                                            // name selects "0". For example, "1" gives "2" and "3"
                                            // gives "0".
                                            String downloadType = DownloadClickListener.this.item.entry.channelName.equals("1") ? "2" : "0";
                                            if (ipAddress != null) {
                                                DownloadTaskHandler downloadTaskHandler = RecListFragment2.getDeviceSearchHelper(DownloadClickListener.this.adapter.fragment);
                                                ScheduleEntry scheduleForDl = DownloadClickListener.this.item.entry;
                                                DownloadTaskHandler.TakeoutCheckResult takeoutResult = downloadTaskHandler.checkContentAvailable(downloadType, scheduleForDl.title, scheduleForDl.metadata);
                                                if (takeoutResult != null) {
                                                    // Status 0 means the content is available. A dubbing
                                                    // count of exactly 1 goes through waitForDownload
                                                    // and enqueues with the first flag true. Any other
                                                    // count enqueues straight away with that flag false.
                                                    if (takeoutResult.status == 0) {
                                                        if (takeoutResult.dubbingCount == 1) {
                                                            RecListFragment2.waitForDownload(DownloadClickListener.this.adapter.fragment, DownloadClickListener.this.holder.actionView, new Runnable() {
                                                                @Override // java.lang.Runnable
                                                                public final void run() {
                                                                    if (ipAddress != null) {
                                                                        // The returned id is stored on the item. The
                                                                        // overflow menu's play action later uses it as the
                                                                        // start position for local items.
                                                                        DownloadClickListener.this.item.downloadId = RecListFragment2.getDeviceSearchHelper(DownloadClickListener.this.adapter.fragment).enqueueDownload(downloadType, DownloadClickListener.this.item.entry.title, DownloadClickListener.this.item.entry.metadata, ipAddress, true, false, false);
                                                                        return;
                                                                    }
                                                                    DownloadClickListener.this.adapter.fragment.getActivity().runOnUiThread(new Runnable() {
                                                                        @Override // java.lang.Runnable
                                                                        public final void run() {
                                                                            DownloadClickListener.this.holder.actionView.setClickable(true);
                                                                        }
                                                                    });
                                                                }
                                                            });
                                                            return;
                                                        } else if (ipAddress != null) {
                                                            DownloadClickListener.this.item.downloadId = RecListFragment2.getDeviceSearchHelper(DownloadClickListener.this.adapter.fragment).enqueueDownload(downloadType, DownloadClickListener.this.item.entry.title, DownloadClickListener.this.item.entry.metadata, ipAddress, false, false, false);
                                                            return;
                                                        } else {
                                                            DownloadClickListener.this.adapter.fragment.getActivity().runOnUiThread(new Runnable() {
                                                                @Override // java.lang.Runnable
                                                                public final void run() {
                                                                    DownloadClickListener.this.holder.actionView.setClickable(true);
                                                                }
                                                            });
                                                            return;
                                                        }
                                                    } else if (takeoutResult.message == null || takeoutResult.message.isEmpty()) {
                                                        RecListFragment2.showMessage(DownloadClickListener.this.adapter.fragment, null, DownloadClickListener.this.adapter.fragment.getString(R.string.download_error_others));
                                                    } else {
                                                        RecListFragment2.showMessage(DownloadClickListener.this.adapter.fragment, null, takeoutResult.message);
                                                    }
                                                } else {
                                                    RecListFragment2.showMessage(DownloadClickListener.this.adapter.fragment, null, DownloadClickListener.this.adapter.fragment.getString(R.string.download_error_others));
                                                }
                                            } else {
                                                RecListFragment2.showMessage(DownloadClickListener.this.adapter.fragment, null, DownloadClickListener.this.adapter.fragment.getString(R.string.download_error_others));
                                            }
                                            // Only failure paths reach this line, because both
                                            // successful enqueues return earlier.
                                            DownloadClickListener.this.adapter.fragment.getActivity().runOnUiThread(new Runnable() {
                                                @Override // java.lang.Runnable
                                                public final void run() {
                                                    DownloadClickListener.this.holder.actionView.setClickable(true);
                                                }
                                            });
                                        }
                                    }).start();
                                } else {
                                    DownloadClickListener.this.holder.actionView.setClickable(true);
                                }
                            }
                        });
                        return;
                    }
                    RecListFragment2.showMessage(DownloadClickListener.this.adapter.fragment, null, DownloadClickListener.this.adapter.fragment.getString(R.string.device_is_not_found_in_same_network));
                    DownloadClickListener.this.adapter.fragment.getActivity().runOnUiThread(new Runnable() {
                        @Override // java.lang.Runnable
                        public final void run() {
                            DownloadClickListener.this.holder.actionView.setClickable(true);
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Click handler for a recording row's overflow button. It builds a dialog with play,
     * play-on-device, delete, edit-title, add-to-WAL and cancel entries for one RecItem.
     */
    class OverflowMenuClickListener implements View.OnClickListener {
        final RecListFragment2.ProgramAdapter adapter;
        final RecListFragment2.RecItem item;

        OverflowMenuClickListener(RecListFragment2.ProgramAdapter adapter, RecListFragment2.RecItem item) {
            this.adapter = adapter;
            this.item = item;
        }

        @Override
        public void onClick(View view) {
            // When the fragment refuses operations, nothing is marked as started and no dialog is
            // shown.
            if (!RecListFragment2.canOperate(this.adapter.fragment)) {
                return;
            }
            RecListFragment2.beginAction(this.adapter.fragment);
            RecListFragment2.setLastActionTime(this.adapter.fragment, System.currentTimeMillis());
            View menuView = this.adapter.fragment.getActivity().getLayoutInflater().inflate(R.layout.reclist_list_submenu, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this.adapter.fragment.getActivity());
            // Cancelling with back or an outside tap clears the stored dialog, just as every button
            // does, so a closed dialog is never left in the fragment.
            builder.setView(menuView).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override // android.content.DialogInterface.OnCancelListener
                public final void onCancel(DialogInterface dialog) {
                    RecListFragment2.setOverflowDialog(OverflowMenuClickListener.this.adapter.fragment, null);
                }
            });
            // The dialog must be stored before the handlers below are attached. They and the gravity
            // change at the end read it back through getOverflowDialog.
            RecListFragment2.setOverflowDialog(this.adapter.fragment, builder.show());
            menuView.findViewById(R.id.overflow_play_top).setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public final void onClick(View view) {
                    RecListFragment2.getOverflowDialog(OverflowMenuClickListener.this.adapter.fragment).dismiss();
                    RecListFragment2.setOverflowDialog(OverflowMenuClickListener.this.adapter.fragment, null);
                    ConnectionState connection = null;
                    // Playback runs only when entry.enabled is false. Otherwise the pairing-expired
                    // message is shown instead.
                    if (!OverflowMenuClickListener.this.item.entry.enabled) {
                        ScheduleEntry scheduleForPlay = OverflowMenuClickListener.this.item.entry;
                        int startPosition = 0;
                        // A remote item gets a ConnectionState built from its metadata and starts at
                        // 0. A local item has a null connection and uses its downloadId as the start
                        // position.
                        if (!OverflowMenuClickListener.this.item.local) {
                            connection = new ConnectionState(scheduleForPlay.metadata.toString());
                        } else {
                            startPosition = OverflowMenuClickListener.this.item.downloadId;
                        }
                        // This mutates the shared entry, so the list row sees priority 0 and status "0"
                        // afterwards.
                        scheduleForPlay.priority = 0;
                        scheduleForPlay.metadata.status = "0";
                        // A zero start position is resolved by the fragment from the item id. This
                        // covers remote items and local items whose downloadId is still 0.
                        if (startPosition == 0) {
                            MediaItem mediaItem = scheduleForPlay.metadata;
                            startPosition = RecListFragment2.findDownloadedRecordId(OverflowMenuClickListener.this.adapter.fragment, mediaItem, mediaItem.itemId);
                        }
                        // Only this item is kept pending, and only weakly, so a recycled row can still
                        // be collected.
                        RecListFragment2.getPendingRef(OverflowMenuClickListener.this.adapter.fragment).clear();
                        RecListFragment2.setPendingRef(OverflowMenuClickListener.this.adapter.fragment, new WeakReference<>(OverflowMenuClickListener.this.item));
                        RecListFragment2.getRecListListener(OverflowMenuClickListener.this.adapter.fragment).onRendererAction(scheduleForPlay.metadata, connection, startPosition);
                        return;
                    }
                    RecListFragment2.showMessage(OverflowMenuClickListener.this.adapter.fragment, null, OverflowMenuClickListener.this.adapter.fragment.getString(R.string.error_pairing_expired_for_play));
                }
            });
            View playDeviceView = menuView.findViewById(R.id.overflow_play_device);
            // Hidden by default and shown only for remote items. With a playback device it reads the
            // device name, but stays hidden if that name is null. With no device it shows the generic
            // label.
            playDeviceView.setVisibility(View.GONE);
            if (!this.item.local) {
                DeviceRecord recorder = RecListFragment2.getApp(this.adapter.fragment).findRendererItem();
                if (recorder != null) {
                    String deviceName = recorder.session.getFriendlyName();
                    if (deviceName != null) {
                        ((TextView) playDeviceView).setText(this.adapter.fragment.getString(R.string.wal_submenu_play_dev, new Object[]{deviceName}));
                        playDeviceView.setVisibility(View.VISIBLE);
                    }
                } else {
                    ((TextView) playDeviceView).setText(this.adapter.fragment.getString(R.string.playback_on_playback_device));
                    playDeviceView.setVisibility(View.VISIBLE);
                }
            }
            playDeviceView.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public final void onClick(View view) {
                    RecListFragment2.getOverflowDialog(OverflowMenuClickListener.this.adapter.fragment).dismiss();
                    RecListFragment2.setOverflowDialog(OverflowMenuClickListener.this.adapter.fragment, null);
                    ConnectionState connection = new ConnectionState(OverflowMenuClickListener.this.item.entry.metadata.toString());
                    MediaItem mediaItem = OverflowMenuClickListener.this.item.entry.metadata;
                    // Integer.valueOf throws NumberFormatException unless mediaItem.status is a decimal
                    // integer string.
                    RecListFragment2.getRecListListener(OverflowMenuClickListener.this.adapter.fragment).dispatchCommand(0, Integer.valueOf(mediaItem.status), 1, connection, mediaItem);
                }
            });
            View deleteView = menuView.findViewById(R.id.overflow_delete_content);
            deleteView.setVisibility(View.VISIBLE);
            deleteView.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public final void onClick(View view) {
                    // Unlike play and add, this does not close the overflow dialog. After the delete
                    // request answers, DeleteConfirmClickListener dismisses and clears it.
                    RecListFragment2.deleteContent(OverflowMenuClickListener.this.adapter.fragment, OverflowMenuClickListener.this.item);
                }
            });
            View editTitleView = menuView.findViewById(R.id.overflow_edit_title);
            // Title editing is hidden only when the item's record carries the MC_NOTTLE flag. It stays
            // visible when no record is found.
            DeviceRecord recorder = RecListFragment2.getApp(this.adapter.fragment).findItemById(this.item.entry.programId);
            boolean isV2 = false;
            if (recorder != null) {
                isV2 = recorder.session.hasDeviceCap("MC_NOTTLE");
            }
            if (isV2) {
                editTitleView.setVisibility(View.GONE);
            } else {
                editTitleView.setVisibility(View.VISIBLE);
            }
            editTitleView.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public final void onClick(View view) {
                    RecListFragment2.editTitle(OverflowMenuClickListener.this.adapter.fragment, OverflowMenuClickListener.this.item);
                }
            });
            View addWalView = menuView.findViewById(R.id.overflow_add_wal);
            addWalView.setVisibility(View.VISIBLE);
            addWalView.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public final void onClick(View view) {
                    RecListFragment2.getOverflowDialog(OverflowMenuClickListener.this.adapter.fragment).dismiss();
                    RecListFragment2.setOverflowDialog(OverflowMenuClickListener.this.adapter.fragment, null);
                    RecListFragment2.addToWal(OverflowMenuClickListener.this.adapter.fragment, OverflowMenuClickListener.this.item.entry.metadata);
                }
            });
            menuView.findViewById(R.id.overflow_cancel).setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public final void onClick(View view) {
                    RecListFragment2.getOverflowDialog(OverflowMenuClickListener.this.adapter.fragment).dismiss();
                    RecListFragment2.setOverflowDialog(OverflowMenuClickListener.this.adapter.fragment, null);
                }
            });
            WindowManager.LayoutParams lp = RecListFragment2.getOverflowDialog(this.adapter.fragment).getWindow().getAttributes();
            // 80 is Gravity.BOTTOM, so the dialog is anchored to the bottom of the screen.
            lp.gravity = 80;
            RecListFragment2.getOverflowDialog(this.adapter.fragment).getWindow().setAttributes(lp);
        }
    }

    /**
     * Requests one page for summaryItem's entry, limit items from offset. All listing values are
     * defaults except the sort key and order.
     */
    class ProgramListLoader implements Runnable {
        final RecListFragment2 fragment;
        final int limit;
        final int offset;
        final RecListFragment2.SummaryItem summaryItem;
        final String sortKey;
        final String sortOrder;

        ProgramListLoader(RecListFragment2 fragment, int limit, int offset, RecListFragment2.SummaryItem summaryItem, String sortKey, String sortOrder) {
            this.fragment = fragment;
            this.limit = limit;
            this.offset = offset;
            this.summaryItem = summaryItem;
            this.sortKey = sortKey;
            this.sortOrder = sortOrder;
        }

        @Override
        public void run() {
            DigaApiClient remoteApi = fragment.getRecDeviceHelper();
            // The result arrives in ProgramListCallback, which reads offset and summaryItem back from
            // this loader.
            fragment.runRequest(remoteApi.startCustom(limit, offset, summaryItem.recordingInfo.channelName, fragment.getDeviceKey(), RecordingListing.defaultDeviceId, sortKey, sortOrder, RecordingListing.defaultTitle, RecordingListing.defaultChannelType, RecordingListing.defaultMylabelId, RecordingListing.defaultPlay, RecordingListing.defaultGenre, RecordingListing.defaultAutoReserve, RecordingListing.value0, new ProgramListCallback(this)));
        }
    }

    /**
     * Handles one page of programs for a summary item. Each entry becomes a RecItem appended to
     * loader.summaryItem.items.
     */
    class ProgramListCallback implements RemoteApi.ContentListListener {
        final ProgramListLoader loader;

        ProgramListCallback(ProgramListLoader loader) {
            this.loader = loader;
        }

        @Override
        public void onContentListResult(int resultCode, String status, String errorCode, String errorMessage, int totalCount, int pageCount, ArrayList<ScheduleEntry> entries) {
            // Results are dropped silently if the fragment is detached, has no activity, or the device
            // is not ready.
            if (!loader.fragment.isDetached() && loader.fragment.getActivity() != null && loader.fragment.isDeviceReady()) {
                if (resultCode == 1) {
                    // Total and next index are stored even for an empty page, e.g. offset 20 and
                    // pageCount 10 store 30. An empty page stores the offset unchanged.
                    loader.fragment.setProgramTotal(totalCount);
                    loader.fragment.setProgramPageIndex(loader.offset + pageCount);
                    if (pageCount <= 0) {
                        return;
                    }
                    // Iterates entries.size(), not pageCount.
                    for (int i = 0; i < entries.size(); i++) {
                        RecListFragment2.RecItem recItem = loader.fragment.new RecItem();
                        recItem.entry = entries.get(i);
                        ArrayList<ContentRecord> records = loader.fragment.getDeviceSearchHelper().listRecordsFor(recItem.entry.metadata, 0);
                        // Take the download state from the first record that has one
                        int j = 0;
                        while (j < records.size()) {
                            int id = records.get(j).id;
                            // A record with status 2 sets state 3, progress 100 and an empty message.
                            // Otherwise the first record with a download task supplies its state. With
                            // neither, the RecItem keeps its defaults.
                            if (records.get(j).status == 2) {
                                recItem.contentId = id;
                                recItem.state = 3;
                                recItem.progress = 100;
                                recItem.statusMessage = "";
                                break;
                            } else {
                                DownloadTaskHandler.DownloadTask task = loader.fragment.getDeviceSearchHelper().findTaskById(id);
                                if (task == null) {
                                    j++;
                                } else {
                                    recItem.contentId = id;
                                    recItem.state = task.getState();
                                    recItem.progress = task.getProgress();
                                    recItem.statusMessage = task.getStatusMessage();
                                    break;
                                }
                            }
                        }
                        // Only entries with non-empty extraText and imageUrl are queued for
                        // thumbnails. The queue holds weak references and is locked on itself.
                        if (recItem.entry.extraText != null && !recItem.entry.extraText.isEmpty() && recItem.entry.imageUrl != null && !recItem.entry.imageUrl.isEmpty()) {
                            synchronized (loader.fragment.pendingThumbnailItems) {
                                loader.fragment.pendingThumbnailItems.add(new WeakReference(recItem));
                            }
                        }
                        loader.summaryItem.children.add(recItem);
                    }
                    // The footer indicator hides once the loaded count equals the page total.
                    if (loader.fragment.getProgramLoadedCount() == loader.fragment.getProgramPageTotal()) {
                        loader.fragment.getSummaryFooter().findViewById(R.id.program_loading).setVisibility(8);
                    }
                    loader.fragment.refreshProgramList(loader.summaryItem);
                    // The adapter notify is posted after refreshProgramList has received the summary
                    // item.
                    loader.fragment.getActivity().runOnUiThread(new NotifyProgramListChangedRunnable(this));
                    return;
                }
                // Result 2 shows the failure message and hides the footer. Codes other than 1 and 2
                // are ignored.
                if (resultCode == 2) {
                    loader.fragment.showError(null, loader.fragment.getString(R.string.get_SummaryData_list_failed));
                    loader.fragment.getActivity().runOnUiThread(new HideProgramLoadingRunnable(this));
                }
            }
        }
    }
}
