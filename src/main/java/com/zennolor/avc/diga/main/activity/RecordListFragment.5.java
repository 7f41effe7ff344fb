package com.zennolor.avc.diga.main.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TextView;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.utility.FloatingButton;
import com.zennolor.avc.diga.main.utility.SwipeAndShareView;
import com.zennolor.avc.diga.moj.R;
import app.dlc.DownloadTaskHandler;
import dmr.control.DmrController;
import app.epg.model.ScheduleEntry;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import app.remote.RecordListRequest;
import app.remote.TransactionMonitor;
import app.ui.MessageDialog;

public class RecordListFragment extends Fragment implements View.OnClickListener {

    /**
     * Being static, this one value is shared by every instance of this fragment.
     */
    private static boolean clickEnabled;

    private String dateFilter;

    private String durationType;

    private String orderType;

    private String genreType;

    private String channelType;

    private String periodType;

    private String firstSearchKey;

    private String channelKey;

    private String channelCode;

    private String sceneSecondKey;

    private String sceneThirdKey;

    private String sceneEnd;

    private String endDate;

    private int pageCount;

    private String[] defaultValues;

    private String[] defaultKeys;

    private MOJApplication application = null;

    private DmrController dataManager = null;

    private DownloadTaskHandler downloadManager = null;

    private TransactionMonitor playbackController = null;

    private boolean isCompact = false;

    private boolean enabled = true;

    private boolean isPaused = false;

    private boolean busy = false;

    private ArrayList<SceneItem> sceneItems;

    private FrameLayout contentFrame;

    private TabHost tabHost;

    private TableLayout conditionTable;

    private TableLayout conditionTableB;

    private TableLayout recordTable;

    private TableLayout channelSearchCondition;

    private TableLayout sceneRecSearchCondition;

    private String[] optionKeys;

    private String[] optionNames;

    private int[] pageCounts;

    private String[] crawlIds;

    private String[] optionValues;

    private int[] colWidths;

    private ImageView prevIcon;

    private EditText searchEdit;

    private ImageView nextIcon;

    private Handler uiHandler;

    private SwipeAndShareView swipeShareView = null;

    private boolean loading = false;

    private int deviceIndex2;

    private String currentKey;

    private RelativeLayout bottomPanel;

    private RelativeLayout crawlingLayout;

    private RelativeLayout contentLayout2;

    private RelativeLayout footerLayout2;

    private FloatingButton fab;

    private final String fragmentTag;

    private final String errorMsgKey;

    private final String recordKey;

    private final String resultKey;

    private final String okValue;

    private final String crawlTag;

    private final String code090;

    private final String ownerTag;

    private final String zeroPercent;

    private int loadOffset;

    private AlertDialog errorDialog;

    private AlertDialog dialog2;

    private MessageDialog adapterA;

    private long lastUpdateTime;

    /**
     * Weak references let items be collected even while this list still holds them.
     */
    private ArrayList<WeakReference<RecordItem>> itemRefs;

    interface ActionCallback {
        void accept(String text);
    }

    class RecordItem {
        ScheduleEntry item;

        String title;

        boolean selected = false;

        boolean cancelled = false;

        String statusText;

        int position;

        int downloadProgress = 0;

        int downloadProgress2 = 0;

        boolean failed = false;

        /**
         * Because the constructor is private, items are created only from within this fragment.
         */
        private RecordItem() {
        }
    }

    /**
     * These static accessors let the listener classes and callbacks of this fragment reach its
     * private fields and methods.
     */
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

    static void callRequestRecordAction(RecordListFragment fragment, RecordItem item, ActionCallback callback) {
        fragment.requestRecordAction(item, callback);
    }

    static Handler getUiHandler(RecordListFragment fragment) {
        return fragment.uiHandler;
    }

    static void setCompact(RecordListFragment fragment, boolean isCompact) {
        fragment.isCompact = isCompact;
    }

    static void callUpdateView(RecordListFragment fragment) {
        fragment.updateView();
    }

    static boolean isLoading(RecordListFragment fragment) {
        return fragment.loading;
    }

    static void setBusy(RecordListFragment fragment, boolean busy) {
        fragment.busy = busy;
    }

    static void callUpdateState(RecordListFragment fragment) {
        fragment.updateState();
    }

    static boolean isCompactMode(RecordListFragment fragment) {
        return fragment.isCompact;
    }

    static void setLastUpdateTime(RecordListFragment fragment, long lastUpdateTime) {
        fragment.lastUpdateTime = lastUpdateTime;
    }

    static void callShowMessage(RecordListFragment fragment, String message) {
        fragment.showMessage(message);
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
     * This copies the chosen conditions into the request fields. 1 reads optionKeys (8 slots), or
     * optionValues (5 slots) in compact mode. Any other non-zero value reads optionNames, or
     * crawlIds in compact mode. 0 changes nothing. Each source array must have at least that many
     * slots.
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
                // updateConditionValues writes the sort key into slot 6 and the sort order into
                // slot 7. As a result, dateFilter and durationType end up with those two values.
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
     * 0 gets the program hint. Any other value gets the scene hint in compact mode, or the general
     * hint otherwise. Nothing happens while searchEdit is null.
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
        // 0 gives date ascending, 1 date descending, 2 title ascending and 3 title descending. Any
        // other value changes nothing. When tab 1 is current, optionKeys is written; on every
        // other tab, optionNames is written.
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
     * This is a two-step confirmation. The callback runs only after both dialogs are confirmed.
     * The dialog work goes through runOnUiThread, so callers need not be on the UI thread.
     */
    private void confirmAndDownload(final View paramBtn, final Runnable callback) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // While a first-step dialog is held, further calls return without showing another
                // one.
                if (getCopyOnceDialog(RecordListFragment.this) != null) {
                    return;
                }
                setCopyOnceDialog(RecordListFragment.this, new MessageDialog(getActivity(),
                        getString(R.string.alert_download_copyonce_content),
                        new MessageDialog.MessageDialogListener() {
                            // Cancelling at either step makes paramBtn clickable again and clears
                            // the held dialog. Confirming leaves the button as it is.
                            public void onCancel() {
                                paramBtn.setClickable(true);
                                setCopyOnceDialog(RecordListFragment.this, null);
                            }

                            public void onConfirm() {
                                setCopyOnceDialog(RecordListFragment.this, null);
                                setCopyOnceConfirmDialog(RecordListFragment.this, new MessageDialog(getActivity(),
                                        getString(R.string.alert_confirm_download_copyonce_content),
                                        new MessageDialog.MessageDialogListener() {
                                            public void onCancel() {
                                                paramBtn.setClickable(true);
                                                setCopyOnceConfirmDialog(RecordListFragment.this, null);
                                            }

                                            public void onConfirm() {
                                                // The held dialog is cleared before callback runs.
                                                setCopyOnceConfirmDialog(RecordListFragment.this, null);
                                                callback.run();
                                            }
                                        }));
                                getCopyOnceConfirmDialog(RecordListFragment.this).show();
                            }
                        }));
                getCopyOnceDialog(RecordListFragment.this).show();
            }
        });
    }

    /**
     * This also sets the shared static clickEnabled to true. A null message shows the default
     * crawling error text instead.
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
     * dialog2 holds the open dialog. OK hands the item to DeleteConfirmListener. Cancel and
     * backing out both clear the held dialog, so later checks find none open.
     */
    private void showDeleteDialog(RecordItem item) {
        final RecordItem item2 = item;
        dialog2 = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.confirm_delete_content)
                .setPositiveButton(R.string.ok, new DeleteConfirmListener(this, item2))
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface paramAnonymousDialogInterface,
                                    int paramAnonymousInt) {
                                getDialog(RecordListFragment.this).dismiss();
                                setDialog(RecordListFragment.this, null);
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface paramAnonymousDialogInterface) {
                        setDialog(RecordListFragment.this, null);
                    }
                }).show();
    }

    /**
     * This opens a single-choice list for one condition button. field_id is the slot used both to
     * preselect a choice and to store the pick: button 1 is slot 0, and so on up to button 7 at
     * slot 6. An unlisted view id keeps whatever defaultKeys was loaded last and uses slot 0.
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

                // With no scene items, the fixed device arrays are used. Otherwise the choices
                // come from loadDeviceList instead.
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
        // Mode 1 preselects from pageCounts and stores into the primary arrays. Any other mode
        // preselects from colWidths and stores into the secondary arrays. The stored index has to
        // be a valid position in the list being shown.
        if (mode == 1) {
            dialog = new AlertDialog.Builder(getActivity()).setSingleChoiceItems(defaultKeys, pageCounts[field_id],
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                            // The label is looked up at tap time, by the tapped position.
                            button.setText(getConditionLabels(RecordListFragment.this)[paramAnonymousInt]);
                            switch (id) {
                                case R.id.reclist_search_conditions_button_1:
                                    getPrimaryConditionValues(RecordListFragment.this)[0] = getConditionValues(RecordListFragment.this)[paramAnonymousInt];
                                    getPrimaryConditionIndexes(RecordListFragment.this)[0] = paramAnonymousInt;
                                    break;
                                case R.id.reclist_search_conditions_button_2:
                                    getPrimaryConditionValues(RecordListFragment.this)[1] = getConditionValues(RecordListFragment.this)[paramAnonymousInt];
                                    getPrimaryConditionIndexes(RecordListFragment.this)[1] = paramAnonymousInt;
                                    break;
                                case R.id.reclist_search_conditions_button_3:
                                    getPrimaryConditionValues(RecordListFragment.this)[2] = getConditionValues(RecordListFragment.this)[paramAnonymousInt];
                                    getPrimaryConditionIndexes(RecordListFragment.this)[2] = paramAnonymousInt;
                                    break;
                                case R.id.reclist_search_conditions_button_4:
                                    getPrimaryConditionValues(RecordListFragment.this)[3] = getConditionValues(RecordListFragment.this)[paramAnonymousInt];
                                    getPrimaryConditionIndexes(RecordListFragment.this)[3] = paramAnonymousInt;
                                    break;
                                case R.id.reclist_search_conditions_button_5:
                                    getPrimaryConditionValues(RecordListFragment.this)[4] = getConditionValues(RecordListFragment.this)[paramAnonymousInt];
                                    getPrimaryConditionIndexes(RecordListFragment.this)[4] = paramAnonymousInt;
                                    break;
                                case R.id.reclist_search_conditions_button_6:
                                    getPrimaryConditionValues(RecordListFragment.this)[5] = getConditionValues(RecordListFragment.this)[paramAnonymousInt];
                                    getPrimaryConditionIndexes(RecordListFragment.this)[5] = paramAnonymousInt;
                                    break;
                                // The order button stores no value of its own. Its position is
                                // passed to callApplyMode, and only the index is kept.
                                case R.id.reclist_search_conditions_button_7:
                                    callApplyMode(RecordListFragment.this, paramAnonymousInt);
                                    getPrimaryConditionIndexes(RecordListFragment.this)[6] = paramAnonymousInt;
                                    break;
                                default:
                                    break;
                            }
                            paramAnonymousDialogInterface.dismiss();
                        }
                    });
        } else {
            dialog = new AlertDialog.Builder(getActivity()).setSingleChoiceItems(defaultKeys, colWidths[field_id],
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                            button.setText(getConditionLabels(RecordListFragment.this)[paramAnonymousInt]);
                            switch (id) {
                                case R.id.reclist_search_conditions_button_1:
                                    getSecondaryConditionValues(RecordListFragment.this)[0] = getConditionValues(RecordListFragment.this)[paramAnonymousInt];
                                    getSecondaryConditionIndexes(RecordListFragment.this)[0] = paramAnonymousInt;
                                    break;
                                case R.id.reclist_search_conditions_button_2:
                                    getSecondaryConditionValues(RecordListFragment.this)[1] = getConditionValues(RecordListFragment.this)[paramAnonymousInt];
                                    getSecondaryConditionIndexes(RecordListFragment.this)[1] = paramAnonymousInt;
                                    break;
                                case R.id.reclist_search_conditions_button_3:
                                    getSecondaryConditionValues(RecordListFragment.this)[2] = getConditionValues(RecordListFragment.this)[paramAnonymousInt];
                                    getSecondaryConditionIndexes(RecordListFragment.this)[2] = paramAnonymousInt;
                                    break;
                                case R.id.reclist_search_conditions_button_4:
                                    getSecondaryConditionValues(RecordListFragment.this)[3] = getConditionValues(RecordListFragment.this)[paramAnonymousInt];
                                    getSecondaryConditionIndexes(RecordListFragment.this)[3] = paramAnonymousInt;
                                    break;
                                case R.id.reclist_search_conditions_button_5:
                                    getSecondaryConditionValues(RecordListFragment.this)[4] = getConditionValues(RecordListFragment.this)[paramAnonymousInt];
                                    getSecondaryConditionIndexes(RecordListFragment.this)[4] = paramAnonymousInt;
                                    break;
                                case R.id.reclist_search_conditions_button_6:
                                    getSecondaryConditionValues(RecordListFragment.this)[5] = getConditionValues(RecordListFragment.this)[paramAnonymousInt];
                                    getSecondaryConditionIndexes(RecordListFragment.this)[5] = paramAnonymousInt;
                                    break;
                                case R.id.reclist_search_conditions_button_7:
                                    callApplyMode(RecordListFragment.this, paramAnonymousInt);
                                    getSecondaryConditionIndexes(RecordListFragment.this)[6] = paramAnonymousInt;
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

    private void showEditTitleDialog(RecordItem item) {
        final RecordItem item2 = item;
        LayoutInflater inflater = getActivity().getLayoutInflater();

        LinearLayout layout = (LinearLayout) inflater
                .inflate(R.layout.dialog_edittitle, null);

        final EditText editText = (EditText) layout.findViewById(R.id.edittitle);
        final TextView textView = (TextView) layout.findViewById(R.id.edit_title_error_message);
        editText.setText(item.item.startTimeText);

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            // Losing focus hides the keyboard. Gaining focus asks the dialog window to keep the
            // keyboard visible. The null check covers focus arriving before the dialog is held.
            public void onFocusChange(View arg0, boolean arg1) {
                if (arg1 == false) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);

                } else {
                    if (getDialog(RecordListFragment.this) != null) {
                        getDialog(RecordListFragment.this).getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            }
        });
        // This watcher is added after the initial setText, so prefilling the field cannot call
        // getDialog before the dialog is built. It turns OK off while the field is empty and back
        // on once it has any text.
        editText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable arg0) {
                if (arg0.toString().length() == 0) {
                    getDialog(RecordListFragment.this).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    getDialog(RecordListFragment.this).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                }

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        dialog2 = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.confirm_edit_title)
                .setView(layout)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface paramAnonymousDialogInterface,
                                    int paramAnonymousInt) {
                                // The keyboard is hidden before dismissing so it does not stay up
                                // after the dialog closes.
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                                        Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(editText.getWindowToken(),
                                        InputMethodManager.HIDE_NOT_ALWAYS);

                                getDialog(RecordListFragment.this).dismiss();
                                setDialog(RecordListFragment.this, null);
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface paramAnonymousDialogInterface) {
                        setDialog(RecordListFragment.this, null);
                    }
                }).show();

        // The OK button exists only once show() has run, which is why it is fetched here.
        // Replacing its click listener keeps the dialog from closing on its own when OK is tapped.
        // EditTitleConfirmListener then decides whether to dismiss it or to show text in the error
        // view.
        Button button = dialog2.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setOnClickListener(new EditTitleConfirmListener(this, editText, textView, item2));
    }

}
