package com.zennolor.avc.diga.main.activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.utility.SwipeAndShareView;
import com.zennolor.avc.diga.moj.R;

import device.DeviceRecord;
import dmr.control.DmrController;
import app.dlc.DownloadTaskHandler;
import app.epg.model.CategoryInfo;
import app.epg.model.SceneInfo;
import epg.TitleInfo;
import app.epg.model.TrackSet;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import app.remote.ApiRequestTask;
import remote.RemoteApi;
import app.remote.TransactionMonitor;
import app.ui.MessageDialog;

public class RecordListFragment extends Fragment implements View.OnClickListener {
    private static boolean clickEnabled;
    private final int columnCount;
    private final int pageSize;
    private int[][] conditionLabelRes;
    private int[][] conditionValueRes;
    private int[][] buttonIdsA;
    private int[][] buttonIdsB;
    private int[][] broadcastTypeRes;
    private int[][] searchTargetRes;
    private int[][] programPeriodRes;
    private int[][] buttonIdsC;
    private int[] cellCounts;
    private int[] colorIds;
    private int rowCount;
    private int[] margins;
    private int[] pageCounts;
    private int[] tableButtonIds;
    private String[] crawlIds;
    private String[] optionNames;
    private String[] optionValues;
    private String[] optionKeys;
    private int[][] allValueRes;
    private final String errorCodeKey;
    private final String errorMsgKey;
    private final String stateKeyFour;
    private final String keyPrefix;
    private final String channelTag;
    private String sceneThirdKey;
    private DownloadTaskHandler downloadManager = null;
    private TransactionMonitor playbackController = null;
    private AlertDialog dialog2;
    private String baseUrl;
    private MOJApplication application = null;
    private DmrController dataManager = null;
    private RemoteApi searchService = null;
    private TabHost tabHost;
    private boolean isCompact = false;
    private View anchorView;
    private TableLayout recordTable;
    private TableLayout conditionTable;
    private TableLayout conditionTableB;
    private TableLayout channelSearchCondition;
    private TableLayout sceneRecSearchCondition;
    private EditText searchEdit;
    private ListView resultList;
    private FrameLayout resultFrame;
    private LinearLayout contentLayout;
    private LinearLayout footerLayout;
    private RelativeLayout footerRoot;
    private RelativeLayout crawlingLayout;
    private RelativeLayout contentLayout2;
    private String[] defaultKeys;
    private String[] defaultValues;
    private RelativeLayout bottomPanel;
    private ImageView prevIcon;
    private Button searchButton;
    private boolean active = false;
    private int currentPosition;
    private MessageDialog adapterA;
    private MessageDialog adapterB;
    private DmrController.IdListener pendingRequest;
    private ArrayList<CategoryInfo> programItems;
    private ArrayList<RecordItem> downloadItems;
    private ArrayList<DeviceEntry> sceneItems;
    private ArrayList<WeakReference<RecordItem>> itemRefs;
    private WeakReference<RecordItem> itemRef;
    private ArrayList<SceneInfo> channelItems;
    private float titleTextSize = 15.0F;
    private float bodyTextSize = 14.0F;
    private SwipeAndShareView.EventListener swipeListener;
    private RemoteApi.StatusCallback callbackA;
    private RemoteApi.RecordCallback callbackB;
    private ApiRequestTask dataProviderB;
    private ApiRequestTask cachedPage;

    /**
     * The static accessors give private state to code that receives the fragment as a parameter.
     * Each one returns the field itself, so callers share the same array, list or reference.
     */
    static WeakReference getPendingItemRef(RecordListFragment fragment) {
        return fragment.itemRef;
    }

    static void refreshSearchView(RecordListFragment fragment) {
        fragment.loadRecordList();
    }

    private void removePendingItem(RecordItem row) {
        if (!itemRefs.contains(row)) {
            return;
        }
        itemRefs.remove(row);
    }

    static String getSelectedId(RecordListFragment fragment) {
        return fragment.baseUrl;
    }

    static int[] getTableRowIds(RecordListFragment fragment) {
        return fragment.colorIds;
    }

    static void refreshPanels(RecordListFragment fragment) {
        fragment.hideKeyboard();
    }

    private class DeviceEntry {
        TrackSet deviceInfo;
    }

    class RecordItem {
        TitleInfo item;
        String title;
        String statusText;
        boolean cancelled;
        boolean failed;
        int downloadProgress;
        int downloadProgress2;
        int position;
        boolean checked;
        /**
         * A new item starts unchecked, neither cancelled nor failed, with both progress values at
         * 0.
         */
        private RecordItem() {
            cancelled = false;
            failed = false;
            downloadProgress = 0;
            downloadProgress2 = 0;
            checked = false;
        }
    }

    // Category 0 uses the single-row condition table; other categories fill one of two tables per layout mode.
    private void showSearchPanel(int categoryIndex) {
        if (anchorView == null) {
            return;
        }
        if (categoryIndex == 0) {
            addConditionRows(anchorView);
            conditionTable.setVisibility(View.VISIBLE);
            conditionTableB.setVisibility(View.GONE);
            channelSearchCondition.setVisibility(View.GONE);
            sceneRecSearchCondition.setVisibility(View.GONE);
            recordTable.setVisibility(View.GONE);
        } else {
            // The compact layout uses the three-row tables and the normal layout the four-row
            // tables. Category 1 and every other non-zero category each have their own table.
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

    static int[] getSceneSelections(RecordListFragment fragment) {
        return fragment.pageCounts;
    }

    static int[] getTableTitleIdsB(RecordListFragment fragment) {
        return fragment.margins;
    }

    static boolean isInteractive(RecordListFragment fragment) {
        return fragment.isClickAllowed();
    }

    /**
     * Builds four condition rows. Row and column indexes select from conditionLabelRes,
     * conditionValueRes and buttonIdsA, so those arrays need four rows and at least as many
     * columns as the row layout has cells.
     */
    private void addTypeRowsA(View anchor, final int categoryIndex) {
        Drawable popupIcon = createIconDrawable();
        if (categoryIndex == 1) {
            // Each table is filled once. A later call for the same table returns here, so ids and
            // listeners are not assigned twice.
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
                // Inflating with a parent attaches the new row as the table's last child, so the
                // row just added is found at index row.
                inflater.inflate(R.layout.search_condition_talbe_row, conditionTableB);
                parent = conditionTableB;
            } else {
                inflater.inflate(R.layout.search_condition_talbe_row, channelSearchCondition);
                parent = channelSearchCondition;
            }
            TableRow rowView = (TableRow) parent.getChildAt(row);
            for (int col = 0; col < rowView.getChildCount(); col++) {
                ViewGroup cell = (LinearLayout) rowView.getChildAt(col);
                // A cell whose value is search_none keeps its slot but hides its button, so the
                // columns stay aligned.
                if (getString(R.string.search_none).equals(getString(conditionValueRes[row][col]))) {
                    ((Button) cell.getChildAt(1)).setVisibility(View.INVISIBLE);
                } else {
                    ((TextView) cell.getChildAt(0)).setText(getString(conditionLabelRes[row][col]));
                    ((Button) cell.getChildAt(1)).setText(getString(conditionValueRes[row][col]));
                    ((Button) cell.getChildAt(1)).setId(buttonIdsA[row][col]);
                    // In category 2, the view/unview, auto-reservation and genre selectors are
                    // disabled. Other buttons in that category keep their current enabled state.
                    if (categoryIndex == 2) {
                        if (getString(R.string.view_unview).equals(getString(conditionLabelRes[row][col]))
                            || getString(R.string.auto_reservation).equals(getString(conditionLabelRes[row][col]))
                            || getString(R.string.genre).equals(getString(conditionLabelRes[row][col]))) {
                            ((Button) cell.getChildAt(1)).setEnabled(false);
                        }
                    } else {
                        ((Button) cell.getChildAt(1)).setEnabled(true);
                    }
                    // Building the search order selector resets the condition values with mode 0.
                    if (getString(R.string.search_order).equals(getString(conditionLabelRes[row][col]))) {
                        updateConditionValues(0);
                    }
                    ((Button) cell.getChildAt(1)).setCompoundDrawablesWithIntrinsicBounds(null, null, popupIcon, null);
                    ((Button) cell.getChildAt(1)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Taps are ignored while isClickAllowed() returns false.
                            if (!isClickAllowed()) {
                                return;
                            }
                            updateRowView(RecordListFragment.this, v, categoryIndex);
                        }
                    });
                }
            }
        }
    }

    static String[] getSceneValues(RecordListFragment fragment) {
        return fragment.optionNames;
    }

    static String[] getValueKeysB(RecordListFragment fragment) {
        return fragment.crawlIds;
    }

    static void removeItemFor(RecordListFragment fragment, RecordItem row) {
        fragment.removePendingItem(row);
    }

    /**
     * One tinted icon is made per table build and shared by all of that table's buttons. SRC_IN
     * keeps the icon's shape and replaces its color with lightgray.
     */
    private Drawable createIconDrawable() {
        Drawable popupIcon = ContextCompat.getDrawable(getActivity(), R.drawable.dialog_open);
        popupIcon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.lightgray), PorterDuff.Mode.SRC_IN);
        return popupIcon;
    }

    static int[] getProgramSelections(RecordListFragment fragment) {
        return fragment.cellCounts;
    }

    static int[] getTableButtonIdsB(RecordListFragment fragment) {
        return fragment.tableButtonIds;
    }

    static void showPanelIndex(RecordListFragment fragment, int categoryIndex) {
        fragment.showSearchPanel(categoryIndex);
    }

    static String[] getProgramValues(RecordListFragment fragment) {
        return fragment.optionKeys;
    }

    static String[] getTitleKeysB(RecordListFragment fragment) {
        return fragment.optionValues;
    }

    static void updateScrollState(RecordListFragment fragment, int visibility) {
        fragment.updateFooterVisibility(visibility);
    }

    // Shows the corporation footer inside the list, or the separate footer when the list does not fill the screen.
    private void updateFooterVisibility(final int visibility) {
        final int WHAT = 0;
        // The delay lets the list finish laying out its rows, so the visible positions and child
        // bounds read in the runnable match the new content.
        final int delayMillis = 200;
        // Without an adapter there is nothing to measure, and the runnable would fail on
        // getAdapter().getCount().
        if (resultList.getAdapter() == null) {
            return;
        }
        final Runnable action = new Runnable() {
            @Override
            public void run() {
                // 0 is the value of View.VISIBLE; GONE or INVISIBLE hides the image and the top
                // boundary in both footers.
                if (visibility == WHAT) {
                    getFooterLayout(RecordListFragment.this).findViewById(R.id.imageView).setVisibility(View.VISIBLE);
                    getFooterLayout(RecordListFragment.this).findViewById(R.id.footer_boundary_top).setVisibility(View.VISIBLE);
                    getContentLayout(RecordListFragment.this).findViewById(R.id.imageView).setVisibility(View.VISIBLE);
                    getContentLayout(RecordListFragment.this).findViewById(R.id.footer_boundary_top).setVisibility(View.VISIBLE);
                } else {
                    getFooterLayout(RecordListFragment.this).findViewById(R.id.imageView).setVisibility(View.GONE);
                    getFooterLayout(RecordListFragment.this).findViewById(R.id.footer_boundary_top).setVisibility(View.GONE);
                    getContentLayout(RecordListFragment.this).findViewById(R.id.imageView).setVisibility(View.GONE);
                    getContentLayout(RecordListFragment.this).findViewById(R.id.footer_boundary_top).setVisibility(View.GONE);
                }
                // The list's adapter count includes footer views. A count of 1 with one footer
                // means no result rows, so the in-list corporation view is hidden and the separate
                // footer is shown.
                if ((getListView(RecordListFragment.this).getAdapter().getCount() == 1)
                    && (getListView(RecordListFragment.this).getFooterViewsCount() == 1)) {
                    getContentLayout(RecordListFragment.this).findViewById(R.id.corporation_view).setVisibility(View.GONE);
                    getContentLayout(RecordListFragment.this).findViewById(R.id.imageView).setVisibility(View.GONE);
                    getContentLayout(RecordListFragment.this).findViewById(R.id.footer_boundary_top).setVisibility(View.GONE);
                    getFooterLayout(RecordListFragment.this).setVisibility(View.VISIBLE);
                } else {
                    // Target, period and device indexes hold the first visible position, the last
                    // visible position and the row count. They are stored on the fragment and
                    // adjusted below before the comparison.
                    setTargetIndex(RecordListFragment.this, getListView(RecordListFragment.this).getFirstVisiblePosition());
                    setPeriodIndex(RecordListFragment.this, getListView(RecordListFragment.this).getLastVisiblePosition());
                    setDeviceIndex(RecordListFragment.this, getListView(RecordListFragment.this).getAdapter().getCount());
                    // If that child is the content layout, it is the in-list footer and is not
                    // counted as a result row.
                    if (getListView(RecordListFragment.this).getChildAt(getPeriodIndex(RecordListFragment.this)) == getContentLayout(RecordListFragment.this)) {
                        setPeriodIndex(RecordListFragment.this, getPeriodIndex(RecordListFragment.this) - 1);
                    }
                    // Remove the footer from the row count. For example, 6 adapter entries with
                    // one footer give 5 result rows.
                    if (getListView(RecordListFragment.this).getFooterViewsCount() != 0) {
                        setDeviceIndex(RecordListFragment.this, getDeviceIndex(RecordListFragment.this) - 1);
                    }
                    // True when every result row is on screen at once. With 5 rows, first visible
                    // 0 and last visible 4, the test is 5 - 1 <= 4 - 0.
                    if (getDeviceIndex(RecordListFragment.this) - 1 <= getPeriodIndex(RecordListFragment.this) - getTargetIndex(RecordListFragment.this)) {
                        View topChild = getListView(RecordListFragment.this).getChildAt(WHAT);
                        // getChildAt counts attached children from the first visible one, so the
                        // last row's child index is last minus first.
                        View filterChild = getListView(RecordListFragment.this).getChildAt(getPeriodIndex(RecordListFragment.this) - getTargetIndex(RecordListFragment.this));
                        // If either child is missing, the rows cannot be measured, so the separate
                        // footer is used.
                        if ((topChild == null) || (filterChild == null)) {
                            getContentLayout(RecordListFragment.this).findViewById(R.id.corporation_view).setVisibility(View.GONE);
                            getContentLayout(RecordListFragment.this).findViewById(R.id.imageView).setVisibility(View.GONE);
                            getContentLayout(RecordListFragment.this).findViewById(R.id.footer_boundary_top).setVisibility(View.GONE);
                            getFooterLayout(RecordListFragment.this).setVisibility(View.VISIBLE);
                        } else if (filterChild.getBottom() - topChild.getTop()
                            > getListView(RecordListFragment.this).getHeight() - getFooterLayout(RecordListFragment.this).getHeight()) {
                            getContentLayout(RecordListFragment.this).findViewById(R.id.corporation_view).setVisibility(View.VISIBLE);
                            getFooterLayout(RecordListFragment.this).setVisibility(View.GONE);
                        } else {
                            getContentLayout(RecordListFragment.this).findViewById(R.id.corporation_view).setVisibility(View.GONE);
                            getContentLayout(RecordListFragment.this).findViewById(R.id.imageView).setVisibility(View.GONE);
                            getContentLayout(RecordListFragment.this).findViewById(R.id.footer_boundary_top).setVisibility(View.GONE);
                            getFooterLayout(RecordListFragment.this).setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Some rows are off screen, so the footer is shown at the end of the list.
                        getContentLayout(RecordListFragment.this).findViewById(R.id.corporation_view).setVisibility(View.VISIBLE);
                        getFooterLayout(RecordListFragment.this).setVisibility(View.GONE);
                    }
                    getListView(RecordListFragment.this).invalidate();
                }
            }
        };
        resultList.postDelayed(action, delayMillis);
    }

    static AlertDialog getDialog(RecordListFragment fragment) {
        return fragment.dialog2;
    }

    static String[] getDeviceNames(RecordListFragment fragment) {
        return fragment.defaultKeys;
    }

    static void loadSearchIcons(RecordListFragment fragment) {
        fragment.setSearchIcons();
    }

    static MessageDialog getAdapterA(RecordListFragment fragment) {
        return fragment.adapterA;
    }

    static String[] getDeviceIds(RecordListFragment fragment) {
        return fragment.defaultValues;
    }

    static void showPanelA(RecordListFragment fragment, int categoryIndex) {
        fragment.updateSearchHint(categoryIndex);
    }

    /**
     * Single-row variant for category 0, using broadcastTypeRes, allValueRes and buttonIdsB. Like
     * the other tables, it is built only once, but no cell is hidden here.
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
                        notifyItemClicked(RecordListFragment.this, v);
                    }
                });
            }
        }
    }

    static int getRowCount(RecordListFragment fragment) {
        return fragment.rowCount;
    }

    static ImageView getSearchIcon(RecordListFragment fragment) {
        return fragment.prevIcon;
    }

    static void applyMode(RecordListFragment fragment, int mode) {
        fragment.updateConditionValues(mode);
    }

    /**
     * Three-row variant for the compact layout. It takes labels from programPeriodRes and values
     * from searchTargetRes; a value of search_none leaves the button invisible.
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
                            bindItemView(RecordListFragment.this, v, categoryIndex);
                        }
                    });
                }
            }
        }
    }

    static MessageDialog getAdapterB(RecordListFragment fragment) {
        return fragment.adapterB;
    }

    static void setDialog2(RecordListFragment fragment, AlertDialog dialog) {
        fragment.dialog2 = dialog;
    }

    static void runAfterLayout(RecordListFragment fragment, View cardView, Runnable callback) {
        fragment.confirmAndDownload(cardView, callback);
    }

    /**
     * Puts the search icon at the left of the search field and the close icon at the right.
     */
    private void setSearchIcons() {
        try {
            Drawable icon = ImageDecoder.decodeDrawable(ImageDecoder.createSource(getResources(), R.drawable.icon_search_m));
            // The cast requires this resource to decode to a BitmapDrawable. Any failure is
            // swallowed, and the field keeps its previous icons.
            BitmapDrawable closeIcon = (BitmapDrawable) ImageDecoder.decodeDrawable(ImageDecoder.createSource(getResources(), R.drawable.icon_search_close_m));
            Bitmap closeBitmap = closeIcon.getBitmap();
            // 24 dp converted to pixels; for example, 48 px at density 2.0.
            int sizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
            // The close icon is scaled to a square without filtering.
            Drawable scaled = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(closeBitmap, sizePx, sizePx, false));
            searchEdit.setCompoundDrawablesWithIntrinsicBounds(icon, null, scaled, null);
        } catch (Exception ignore) {
        }
    }

    static RelativeLayout getLeftPanel(RecordListFragment fragment) {
        return fragment.crawlingLayout;
    }

    static void setAdapterA(RecordListFragment fragment, MessageDialog dialog) {
        fragment.adapterA = dialog;
    }

    static void showMessage(RecordListFragment fragment, String message) {
        fragment.showCrawlingProgress(message);
    }

    /**
     * Fills the device selector. Index 0 is "all" with an empty value, and entry i+1 is device i,
     * so an empty sceneItems yields only the "all" entry.
     */
    private void loadDeviceList() {
        defaultKeys = new String[sceneItems.size() + 1];
        defaultValues = new String[sceneItems.size() + 1];
        defaultKeys[0] = getString(R.string.all);
        defaultValues[0] = "";
        for (int i = 0; i < sceneItems.size(); i++) {
            DeviceEntry entry = sceneItems.get(i);
            // A device that is not found, or has no description, still gets an entry with the
            // not-registered label. This keeps both arrays the same length and in step.
            DeviceRecord device = application.findItemById(entry.deviceInfo.title);
            if ((device != null) && (device.description != null)) {
                defaultKeys[i + 1] = device.description.getFriendlyName();
            } else {
                defaultKeys[i + 1] = getString(R.string.not_registered_device);
            }
            // The value is the title, even when no device record matched it.
            defaultValues[i + 1] = entry.deviceInfo.title;
        }
    }

    static ArrayList getPendingItems(RecordListFragment fragment) {
        return fragment.itemRefs;
    }

    static void setAdapterB(RecordListFragment fragment, MessageDialog dialog) {
        fragment.adapterB = dialog;
    }
}
