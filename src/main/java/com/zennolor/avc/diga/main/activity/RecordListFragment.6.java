package com.zennolor.avc.diga.main.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.moj.R;

import app.dlc.DownloadTaskHandler;
import app.epg.model.CategoryInfo;
import app.epg.model.OptionList;
import app.epg.model.ScheduleEntry;
import parse.ContentItem;
import app.remote.ApiRequestTask;
import app.remote.DigaApiClient;
import app.remote.TransactionMonitor;
import app.ui.AppUtils;
import ui.MessageDialog;
import app.ui.WebDialogBuilder;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import org.json.JSONObject;

/**
 * Fragment for the recording list: search-condition pickers, a quality chooser dialog and a
 * sequential crawl over entries. It also receives its own view clicks.
 */
public class RecordListFragment extends Fragment implements View.OnClickListener {
    /**
     * In editTitle, accept gets the chosen option's value, or null when the dialog is cancelled or
     * closed with the negative button.
     */
    interface ActionCallback  {
        void accept(String displaytype);
    }
        /**
         * A new entry starts unselected, not cancelled, not failed, with both progress counters at
         * 0.
         */
        class RecordItem {
        ScheduleEntry item;

        String statusText;
        String title;
        int position;
        boolean selected = false;
        boolean cancelled = false;
        int downloadProgress=0;
        int downloadProgress2 = 0;
        boolean failed = false;

        /**
         * Private, so instances can only be created from code inside RecordListFragment.
         */
        private RecordItem() {}
    }

    private MOJApplication application = null;
    private DigaApiClient searchService = null;
    private ContentItem connection = null;
    private AlertDialog dialog2;
    private ApiRequestTask cachedPage;
    private DigaApiClient.StatusCallback callbackA;
    private final String ownerTag;
    /**
     * Weak references, so this list alone does not keep entries from being garbage collected.
     * Readers must expect get() to return null.
     */
    private ArrayList<WeakReference<RecordItem>> itemRefs;
    private final int pageSize;
    ArrayList<WeakReference<RecordItem>> pendingItemRefs;
    private AlertDialog errorDialog;
    private int crawlPage;
    private RelativeLayout conditionLayout;
    private RelativeLayout footerLayout2;
    private TextView messageView;
    private String[] defaultKeys;
    private String[] defaultValues;
    private long lastUpdateTime;
    private String firstSearchKey;
    private EditText searchEdit;
    private Button searchButton;
    private View anchorView;
    private ArrayList<CategoryInfo> programItems;
    private MessageDialog adapterA;
    private MessageDialog adapterB;
    private FrameLayout resultFrame;
    private RelativeLayout crawlingLayout;
    private ImageView crawlIcon;
    private final String crawlTag;

    private final String channelTag;
    private final String code090;
    private ArrayList<DeviceEntry> sceneItems;

    private int[] colorIds;
    private float bodyTextSize = 14.0F;
    private float titleTextSize = 15.0F;
    private int lastTabIndex;
    private int currentPosition;
    private int deviceIndex;
    private String broadcastType;
    private String currentSortKey;
    private String channelName;
    private String sceneSecondKey;
    private int pageCount;

    private TransactionMonitor.TransactionListener transactionListener;
    /**
     * Static, so the value is shared by every instance of this fragment, not kept per instance.
     */
    private static boolean clickEnabled;
    private DownloadTaskHandler.TaskListener dialogListener;
    private int[] margins;
    private TabHost tabHost;
    private int[] cellCounts;
    private String[] deviceNames;
    private String[] deviceIds;
    private TabWidget tabWidget;
    private ArrayList<RecordItem> downloadItems;
    private RelativeLayout bottomPanel;

    /**
     * Shows a non-cancelable HTML error dialog. Does nothing once the fragment is no longer
     * active.
     */
    private void showErrorDialog(String content, String message) {
        if (!isActive()) {
            return;
        }
        // Only one error dialog at a time. Further calls are ignored until the OK handler sets the
        // field back to null.
        if (this.errorDialog == null) {
            WebDialogBuilder webDialogBuilder = new WebDialogBuilder(getActivity());
            // The message is rendered as HTML, so plain newlines become <BR>. For example, "a\nb"
            // becomes "a<BR>b".
            webDialogBuilder.setContent(content, message.replace("\n", "<BR>"));
            // Back and outside taps cannot close it, so OK is the only path that clears
            // errorDialog. Otherwise the field would stay set and block every later dialog.
            webDialogBuilder.setCancelable(false);
            webDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new Runnable() {
                @Override
                public void run() {
                    RecordListFragment.setErrorDialog(RecordListFragment.this, null);
                }});
            this.errorDialog = (AlertDialog) webDialogBuilder.create();
            this.errorDialog.show();
        }
    }

    /**
     * Replaces the results with a linked message: "not registered" text when b is true, "not
     * selected" text when b is false.
     */
    private void showNotRegisteredMessage(boolean b) {
        this.resultFrame.setVisibility(View.INVISIBLE);
        // Removed first because addView throws if the view already has a parent. This lets the
        // method run repeatedly.
        this.conditionLayout.removeView(this.messageView);
        final Spanned html = AppUtils.toSpanned(b ? this.getString(R.string.not_registration_channel_device, this.getString(R.string.all_exported_contents_list_device_not_registered_ataghead), this.getString(R.string.all_exported_contents_list_device_not_registered_atagtail)) : this.getString(R.string.not_selected_channel_device, this.getString(R.string.all_exported_contents_list_device_not_registered_ataghead), this.getString(R.string.all_exported_contents_list_device_not_registered_atagtail)));
        // Without LinkMovementMethod, links in the spanned text render but do not respond to taps.
        this.messageView.setMovementMethod(LinkMovementMethod.getInstance());
        this.messageView.setText(html);
        this.messageView.setVisibility(View.VISIBLE);
        this.conditionLayout.addView(this.messageView);
    }

    /**
     * Dialogs must be built on the UI thread, so calls from other threads are posted with
     * runOnUiThread.
     */
    private void showMessage(final String s, final String value) {
        if (isMainThread()) {
            this.showErrorDialog(s, value);
        } else {
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RecordListFragment.openErrorDialog(RecordListFragment.this, s, value);
                }});
        }
    }

    /**
     * Opens the quality chooser for recItem. Every exit clears dialog2 and calls actionCallback
     * exactly once.
     */
    private void editTitle(RecordItem recItem, ActionCallback actionCallback) {
        // Skipped while a quality dialog is still showing, so a second tap does not stack another
        // dialog.
        if (this.dialog2 == null || !this.dialog2.isShowing()) {
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The options offered come from the entry found for recItem.item.programId.
                    final OptionList optionList = RecordListFragment.this.application.findDevice(recItem.item.programId);
                    final AlertDialog.Builder alertDialog_Builder = new AlertDialog.Builder(RecordListFragment.this.getActivity());
                    final View inflate = (LinearLayout) RecordListFragment.this.getActivity().getLayoutInflater().inflate(R.layout.dialog_quality, null);
                    // The dialog is stored in the field before show() so each option handler can
                    // dismiss it and reset the field.
                    RecordListFragment.setDialog(RecordListFragment.this, alertDialog_Builder.setView(inflate).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialogInterface) {
                            RecordListFragment.setDialog(RecordListFragment.this, null);
                            actionCallback.accept(null);
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int n) {
                                RecordListFragment.getDialog(RecordListFragment.this).dismiss();
                                RecordListFragment.setDialog(RecordListFragment.this, null);
                                actionCallback.accept(null);
                            }
                        }).create());
                    // Option ids per row: T720P1500 uses 3, TVGA1500 uses 1, TVGA650 uses 4,
                    // TQVGA150 uses 5. Tapping TVGA650 passes getValueById(4).
                    final TextView textView = (TextView) inflate.findViewById(R.id.quality_T720P1500);
                    inflate.findViewById(R.id.quality_T720P1500).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            RecordListFragment.getDialog(RecordListFragment.this).dismiss();
                            RecordListFragment.setDialog(RecordListFragment.this, null);
                            final String certificate = optionList.getValueById(3);
                            actionCallback.accept(certificate);
                        }
                    });
                    String transFile;
                    int visibility;
                    // A row is hidden (GONE, taking no space) when its option id has no label.
                    if ((transFile = optionList.getLabelById(3)) != null) {
                        textView.setText(transFile);
                        visibility = View.VISIBLE;
                    } else {
                        visibility = View.GONE;
                    }
                    textView.setVisibility(visibility);
                    final TextView textView3 = (TextView) inflate.findViewById(R.id.quality_TVGA1500);
                    textView3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            RecordListFragment.getDialog(RecordListFragment.this).dismiss();
                            RecordListFragment.setDialog(RecordListFragment.this, null);
                            final String certificate = optionList.getValueById(1);
                            actionCallback.accept(certificate);
                        }
                    });
                    String transFile2;
                    int visibility2;
                    if ((transFile2 = optionList.getLabelById(1)) != null) {
                        textView3.setText(transFile2);
                        visibility2 = View.VISIBLE;
                    } else {
                        visibility2 = View.GONE;
                    }
                    textView3.setVisibility(visibility2);
                    final TextView textView5 = (TextView) inflate.findViewById(R.id.quality_TVGA650);
                    textView5.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            RecordListFragment.getDialog(RecordListFragment.this).dismiss();
                            RecordListFragment.setDialog(RecordListFragment.this, null);
                            final String certificate = optionList.getValueById(4);
                            actionCallback.accept(certificate);
                        }
                    });
                    String transFile3;
                    int visibility3;
                    if ((transFile3 = optionList.getLabelById(4)) != null) {
                        textView5.setText(transFile3);
                        visibility3 = View.VISIBLE;
                    } else {
                        visibility3 = View.GONE;
                    }
                    textView5.setVisibility(visibility3);
                    final TextView textView7 = (TextView) inflate.findViewById(R.id.quality_TQVGA150);
                    textView7.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            RecordListFragment.getDialog(RecordListFragment.this).dismiss();
                            RecordListFragment.setDialog(RecordListFragment.this, null);
                            final String certificate = optionList.getValueById(5);
                            actionCallback.accept(certificate);
                        }
                    });
                    String transFile4;
                    int visibility4;
                    if ((transFile4 = optionList.getLabelById(5)) != null) {
                        textView7.setText(transFile4);
                        visibility4 = View.VISIBLE;
                    } else {
                        visibility4 = View.GONE;
                    }
                    textView7.setVisibility(visibility4);
                    RecordListFragment.getDialog(RecordListFragment.this).show();
                }});

        }
    }

    /**
     * Single-choice picker for search buttons 1 to 5. The value of n selects which set of arrays
     * holds the preselection and the result.
     */
    private void showSearchOptionDialog(final View view, int n) {
        if (!this.isActive()) {
            return;
        }
        final int id = view.getId();
        // Button k maps to array slot k-1. An unmatched id keeps slot 0 and the arrays from the
        // previous call.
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
                // With no scene items, the fixed device label and value resources are listed.
                if (this.sceneItems.size() == 0) {
                    this.defaultKeys = this.getResources().getStringArray(R.array.search_device_label);
                    this.defaultValues = this.getResources().getStringArray(R.array.search_device_value);
                    break;
                }
                // In this branch, defaultKeys and defaultValues are not set here. The list shows
                // whatever they hold after loadDeviceList().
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
        // When n is 1, cellCounts gives the preselected row, and the choice goes to getTitleKeysB
        // and getTableButtonIdsB.
        if (n == 1) {
            new AlertDialog.Builder(this.getActivity()).setSingleChoiceItems(this.defaultKeys, this.cellCounts[index], new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialogInterface, final int n) {
                    button.setText(RecordListFragment.getChoiceLabels(RecordListFragment.this)[n]);
                    switch (id) {
                        case R.id.reclist_search_conditions_button_1: {
                            RecordListFragment.getTitleKeysB(RecordListFragment.this)[0] = RecordListFragment.getChoiceValues(RecordListFragment.this)[n];
                            RecordListFragment.getTableButtonIdsB(RecordListFragment.this)[0] = n;
                            break;
                        }
                        case R.id.reclist_search_conditions_button_2: {
                            RecordListFragment.getTitleKeysB(RecordListFragment.this)[1] = RecordListFragment.getChoiceValues(RecordListFragment.this)[n];
                            RecordListFragment.getTableButtonIdsB(RecordListFragment.this)[1] = n;
                            break;
                        }
                        case R.id.reclist_search_conditions_button_3: {
                            RecordListFragment.getTitleKeysB(RecordListFragment.this)[2] = RecordListFragment.getChoiceValues(RecordListFragment.this)[n];
                            RecordListFragment.getTableButtonIdsB(RecordListFragment.this)[2] = n;
                            break;
                        }
                        case R.id.reclist_search_conditions_button_4: {
                            RecordListFragment.getTitleKeysB(RecordListFragment.this)[3] = RecordListFragment.getChoiceValues(RecordListFragment.this)[n];
                            RecordListFragment.getTableButtonIdsB(RecordListFragment.this)[3] = n;
                            break;
                        }
                        case R.id.reclist_search_conditions_button_5: {
                            RecordListFragment.getTitleKeysB(RecordListFragment.this)[4] = RecordListFragment.getChoiceValues(RecordListFragment.this)[n];
                            RecordListFragment.getTableButtonIdsB(RecordListFragment.this)[4] = n;
                            break;
                        }
                    }
                    dialogInterface.dismiss();
                }
            }).show();
            return;
        }
        // For any other n, margins gives the preselected row, and the choice goes to getValueKeysB
        // and getTableTitleIdsB.
        new AlertDialog.Builder(this.getActivity()).setSingleChoiceItems(this.defaultKeys, this.margins[index], new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int n) {
                button.setText(RecordListFragment.getChoiceLabels(RecordListFragment.this)[n]);
                switch (id) {
                    case R.id.reclist_search_conditions_button_1: {
                        RecordListFragment.getValueKeysB(RecordListFragment.this)[0] = RecordListFragment.getChoiceValues(RecordListFragment.this)[n];
                        RecordListFragment.getTableTitleIdsB(RecordListFragment.this)[0] = n;
                        break;
                    }
                    case R.id.reclist_search_conditions_button_2: {
                        RecordListFragment.getValueKeysB(RecordListFragment.this)[1] = RecordListFragment.getChoiceValues(RecordListFragment.this)[n];
                        RecordListFragment.getTableTitleIdsB(RecordListFragment.this)[1] = n;
                        break;
                    }
                    case R.id.reclist_search_conditions_button_3: {
                        RecordListFragment.getValueKeysB(RecordListFragment.this)[2] = RecordListFragment.getChoiceValues(RecordListFragment.this)[n];
                        RecordListFragment.getTableTitleIdsB(RecordListFragment.this)[2] = n;
                        break;
                    }
                    case R.id.reclist_search_conditions_button_4: {
                        RecordListFragment.getValueKeysB(RecordListFragment.this)[3] = RecordListFragment.getChoiceValues(RecordListFragment.this)[n];
                        RecordListFragment.getTableTitleIdsB(RecordListFragment.this)[3] = n;
                        break;
                    }
                    case R.id.reclist_search_conditions_button_5: {
                        RecordListFragment.getValueKeysB(RecordListFragment.this)[4] = RecordListFragment.getChoiceValues(RecordListFragment.this)[n];
                        RecordListFragment.getTableTitleIdsB(RecordListFragment.this)[4] = n;
                        break;
                    }
                }
                dialogInterface.dismiss();
            }
        }).show();
    }

    /**
     * Picker for broadcast type (button 1, slot 0) or genre (button 2, slot 1). The choice sets
     * broadcastType or currentSortKey.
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
        // colorIds[n] is the preselected row. With an unmatched id, n stays 0.
        new AlertDialog.Builder(this.getActivity()).setSingleChoiceItems(this.defaultKeys, this.colorIds[n], new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int n) {
                button.setText(RecordListFragment.getChoiceLabels(RecordListFragment.this)[n]);
                switch (id) {
                    case R.id.reclist_search_conditions_button_1: {
                        RecordListFragment.this.broadcastType = RecordListFragment.getChoiceValues(RecordListFragment.this)[n];
                        RecordListFragment.getTableRowIds(RecordListFragment.this)[0] = n;
                        break;
                    }
                    case R.id.reclist_search_conditions_button_2: {
                        RecordListFragment.this.currentSortKey = RecordListFragment.getChoiceValues(RecordListFragment.this)[n];
                        RecordListFragment.getTableRowIds(RecordListFragment.this)[1] = n;
                        break;
                    }
                }
                dialogInterface.dismiss();
            }
        }).show();
    }

    /**
     * Starts one crawl request for deviceId. Codes 1 and 2 are results, code 3 cancels, and any
     * other code is ignored.
     */
    private void requestCrawl(String deviceId) {
        callbackA = new DigaApiClient.StatusCallback() {
            @Override
            public void onResult(int errorCode, JSONObject jObject) {
                String value = null;
                switch (errorCode) {
                    case 1:
                        try {
                            // On "OK" the transaction id is passed on and the method returns
                            // early, so refreshContent is not called on this path.
                            if ("OK".equals(jObject.getString("status"))) {
                                String transactionId = jObject.getString("tranId");
                                RecordListFragment.showErrorMessage(RecordListFragment.this, transactionId);
                                return;
                            } else if (jObject.has("error_msg")) {
                                value = jObject.getString("error_msg");
                            }
                            // value stays null when the reply has no error_msg, so the error is
                            // shown without a specific message.
                            RecordListFragment.showCrawlError(RecordListFragment.this, value);
                            RecordListFragment.refreshContent(RecordListFragment.this);
                        } catch (Exception ex) {
                            RecordListFragment.refreshContent(RecordListFragment.this);
                        }
                        break;
                    case 2:
                        RecordListFragment.showCrawlError(RecordListFragment.this, null);
                        RecordListFragment.refreshContent(RecordListFragment.this);
                        break;
                    case 3:
                        RecordListFragment.cancelCrawl(RecordListFragment.this);
                        break;
                }
            }
        };
        // The callback and the returned task are kept in fields for as long as this request is the
        // current one.
        cachedPage = this.searchService.startJsonRequest(deviceId, callbackA);
    }

    /**
     * Crawls entries one by one from crawlPage. When getProgramNameAt returns null, the sequence
     * ends with resetState.
     */
    private void refreshList() {
        this.crawlIcon.setEnabled(false);
        String programName = getProgramNameAt(crawlPage);
        if (programName != null) {
            // Advanced before the request, so the next call moves on. Starting at 0, entry 0 is
            // crawled and crawlPage becomes 1.
            this.crawlPage
            ++;
            // While this is false, refreshView polls after 1000 ms instead of 3000 ms.
            this.clickEnabled = false;
            String devices = getString(R.string.wal_crawling_device, this.application.findItemById(programName).device.getName());
            // The progress text starts at "0%" for each new entry.
            String progress = getString(R.string.wal_crawling_progress, "0%");
            ((TextView) this.crawlingLayout.findViewById(R.id.wal_crawling_message)).setText(devices);
            ((TextView) this.crawlingLayout.findViewById(R.id.wal_crawling_progress)).setText(progress);
           this.showWithAnimation(this.crawlingLayout);
            this.requestCrawl(programName);
            return;
        }
        this.resetState();
    }
    /**
     * Stores the entry as a weak reference in itemRefs.
     */
    private void addWeakItem(final RecordItem recItem) {
        if (this.itemRefs.contains(recItem)) {
            return;
        }
        this.itemRefs.add(new WeakReference<RecordItem>(recItem));
    }

    /**
     * Schedules refreshSceneList after 3000 ms when clickEnabled is true, or after 1000 ms
     * otherwise.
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
        // Handler() binds to the calling thread's Looper, so this must run on a thread that has
        // one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                RecordListFragment.refreshSceneList(RecordListFragment.this);
            }
        }, n);
    }

    /**
     * Static accessors that let other code read and write this fragment's private fields without
     * changing their visibility.
     */
    static int getPageCount(RecordListFragment fragment) {
        return fragment.pageCount;
    }

    static void setDeviceIndex(RecordListFragment fragment, int index) {
        fragment.deviceIndex = index;
    }

    static int getDeviceIndex(RecordListFragment fragment) {
        return fragment.deviceIndex;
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

}
