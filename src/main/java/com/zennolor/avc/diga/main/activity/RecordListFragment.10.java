package com.zennolor.avc.diga.main.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabWidget;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.utility.FloatingButton;
import com.zennolor.avc.diga.main.utility.SwipeAndShareView;
import com.zennolor.avc.diga.moj.R;

import app.dlc.ContentRecord;
import app.dlc.DownloadTaskHandler;
import dmr.control.DmrController;
import app.epg.model.OptionList;
import app.epg.model.ScheduleEntry;
import app.parse.ConnectionState;
import parse.MediaItem;
import record.DeviceRecord;
import remote.BaseApiRequest;
import remote.RemoteApi;
import remote.StatusMonitor;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class RecordListFragment extends Fragment implements View.OnClickListener {
    private RelativeLayout contentLayout2;

    private RelativeLayout firstPanel;

    private TableLayout recordTable;

    private FloatingButton floatingButton;

    private TableLayout sceneRecSearchCondition;

    private String currentKey;

    private TabWidget tabWidget;

    private RelativeLayout conditionLayout;

    private MOJApplication application = null;
    private DmrController dmrController = null;
    private RemoteApi remoteApi = null;
    private DownloadTaskHandler downloadTaskHandler = null;
    private StatusMonitor statusMonitor = null;
    private boolean isPaused = false;
    private boolean isEditMode = false;
    private boolean isFirstResume = true;
    private boolean isRefreshing = false;
    private boolean isDialogShowing = false;
    private ConnectionState connectionState = null;
    private final int itemHeight;
    private final int headerHeight;

    private AlertDialog errorDialog;

    private FloatingButton fab;

    private FrameLayout emptyContainer;

    private ListView resultList;

    private SwipeRefreshLayout swipeRefresh;

    private LinearLayout footerLayout;

    private int columnCount;
    private final int maxSelectCount;

    private String currentSortKey;

    private SwipeAndShareView.OnShareListener shareListener;
    private BaseApiRequest apiRequest;
    private RemoteApi.ResultListener resultListener;

    private AlertDialog dialog;

    private int[] pageCounts;

    /**
     * Callbacks through which the fragment reports row actions. onShowError receives a record
     * path, and onItemSelected receives the media item, its connection and a device index.
     */
    public interface RecordActionListener {
        void onStatusChanged(String status);
        void onShowError(String recordPath);
        void onRecordAction(int action, int error, int type, ConnectionState connection, MediaItem item);
        void onFinish();
        void onItemSelected(MediaItem item, ConnectionState connection, int state);
        void onDismiss();
        void onDismiss2();
        void onMessage(String message);
    }

    /**
     * Holds the child views of one cell so that findViewById runs only when a cell is inflated,
     * not on every bind.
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

        private ItemViewHolder() {}
    }

    class RecordItem {
        ScheduleEntry item;
        String title;

        boolean selected = false, cancelled = false;
        int position;
        int downloadProgress = 0,downloadProgress2 = 0;
        String statusText;
        boolean failed = false;

        private RecordItem() {}
    }

    /**
     * Binds each RecordItem to an allreclist_list_cell row and wires its detail, download, error,
     * cancel and row clicks.
     */
    class RecordListAdapter2 extends ArrayAdapter<RecordItem> {
        public RecordListAdapter2(Context context, ArrayList<RecordItem> objects) {
            super(context, R.layout.allreclist_list_cell, objects);
        }

        @Override
        public RecordItem getItem(int position) {
            // Items come from getItemViews, not from the list given to the constructor, so that
            // list is never read here. getCount and getView must use the same source or positions
            // will not line up.
            RecordItem item = (RecordItem) RecordListFragment.getItemViews(RecordListFragment.this).get(position);
            return item;
        }

        @Override
        public int getCount() {
            return RecordListFragment.getItemViews(RecordListFragment.this).size();
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so they change whenever the list changes.
            return (long)position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;
            final RecordItem item;
            final DeviceRecord deviceItem;
            final View view;
            // The tab is read once per bind and passed to the submenu listener. The click handlers
            // below read the current tab again when they fire.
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

                // The holder goes under the R.string.view_holder key because the plain tag is
                // overwritten with the bound RecordItem on every bind; each lookup must use its
                // own key or it will read the wrong object.
                view.setTag(R.string.view_holder, holder);

            } else {
                view = convertView;
                holder = (ItemViewHolder)view.getTag(R.string.view_holder);
            }

            item = (RecordItem) RecordListFragment.getItemViews(RecordListFragment.this).get(position);
            view.setTag(item);

            holder.durationText.setText(item.item.startTimeText);
            holder.extraInfoText.setText(item.title);
            deviceItem = RecordListFragment.getApplication3(RecordListFragment.this).findItemById(item.item.programId);
            if ((deviceItem != null) && (deviceItem.description != null)) {
                holder.deviceNameLabel.setText(getString(R.string.rec_devicename, deviceItem.description.getFriendlyName()));
            } else {
                holder.deviceNameLabel.setText(getString(R.string.rec_devicename, getString(R.string.not_registered_device)));
            }

            holder.deviceNameLabel.setVisibility(View.VISIBLE);

            holder.buttonLayout.setVisibility(View.VISIBLE);

            // Listeners are set again on every bind because a recycled view would otherwise still
            // act on the item it showed before.
            holder.badgeImage.setOnClickListener(new ContentSubmenuClickListener(this, item, tabIndex, deviceItem));
            final ItemViewHolder holderCopy = holder;

            // 詳細
            holder.checkImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps are ignored while the fragment is not interactive. Every click handler
                    // below starts with this check.
                    if (!RecordListFragment.isInteractive(RecordListFragment.this)) {
                        return;
                    }

                    if (RecordListFragment.getToolbarPanel(RecordListFragment.this).isShown()) {
                        RecordListFragment.getToolbarPanel(RecordListFragment.this).setVisibility(View.GONE);
                        RecordListFragment.updateScrollState(RecordListFragment.this,RecordListFragment.getTabHost(RecordListFragment.this).getCurrentTab());
                    }
                    // The last-operation time is stamped before the path check, so a tap on an
                    // item without a path still counts as an operation.
                    RecordListFragment.setLastUpdate(RecordListFragment.this,System.currentTimeMillis());

                    if ((item.item.recordPath == null) || item.item.recordPath.isEmpty()) {
                        return;
                    }

                    // 現在選択中のアイテムを保持
                    if (RecordListFragment.getTabHost(RecordListFragment.this).getCurrentTab() == 1) {
                        RecordListFragment.getPendingItemRef(RecordListFragment.this).clear();
                        // A weak reference lets the list drop the item without this reference
                        // keeping it alive. The earlier pending reference is cleared first so that
                        // only one item is kept.
                        RecordListFragment.setItemRef(RecordListFragment.this, new WeakReference<RecordItem>(item));
                    }
                    RecordListFragment.getListener(RecordListFragment.this).onShowError(item.item.recordPath);
                }
            });
            // Tab 0 hides the detail button but keeps its space in the layout. Other tabs enable
            // it only when a record path exists.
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

            holder.downloadImage.setOnClickListener(new DownloadClickListener(this, holder, item));
            holder.deleteImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!RecordListFragment.isInteractive(RecordListFragment.this)) {
                        return;
                    }

                    // 操作無効化時間更新
                    RecordListFragment.setLastUpdate(RecordListFragment.this,System.currentTimeMillis());
                    // Get description message
                    String title = getString(R.string.wal_download_error_title);
                    String message1 = getString(R.string.wal_download_error_msg) + "<BR><BR>";
                    // A null statusText is appended as the text "null".
                    String longMessage = message1 + item.statusText;

                    RecordListFragment.showErrorMessage(RecordListFragment.this, title, longMessage);

                    ArrayList<ContentRecord> records = RecordListFragment.getContentProvider(RecordListFragment.this).listRecordsFor(item.item.metadata, 0);
                    for (int i = 0; i < records.size(); ++i) {
                        ContentRecord record = records.get(i);
                        int sessionId = record.taskId;
                        DownloadTaskHandler.DownloadTask task = RecordListFragment.getContentProvider(RecordListFragment.this).findTaskById(sessionId);

                        // State 4 is the error state; reset it to 0
                        if ((task != null) && (task.getState() == 4)) {
                            task.setState(0, 0, null);
                            RecordListFragment.getContentProvider(RecordListFragment.this).deleteRecord(item.position);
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
            holder.progressBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!RecordListFragment.isInteractive(RecordListFragment.this)) {
                        return;
                    }
                    // 最終操作時刻更新
                    RecordListFragment.setLastUpdate(RecordListFragment.this,System.currentTimeMillis());
                    // A position of 0 cancels nothing. Making the bar unclickable first stops a
                    // second tap from cancelling the same download twice.
                    if (item.position != 0) {
                        holderCopy.progressBar.setClickable(false);
                        RecordListFragment.getContentProvider(RecordListFragment.this).cancelDownload(item.position, true);
                    }
                }
            });
            holder.rootLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    setRendererInfo(item.item.metadata);
                    RecordListFragment.getListView(RecordListFragment.this).setVerticalScrollBarEnabled(false);
                    RecordListFragment.setLoading(RecordListFragment.this,true);

                    // Returning false leaves the long press unconsumed, so the framework may still
                    // deliver the click that follows.
                    return false;
                }
            });

            holder.rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!RecordListFragment.isInteractive(RecordListFragment.this)) {
                        return;
                    }

                    RecordListFragment.refreshPanels(RecordListFragment.this);

                    // 最終操作時刻更新
                    RecordListFragment.setLastUpdate(RecordListFragment.this,System.currentTimeMillis());

                    MediaItem mediaItem = item.item.metadata;

                    if (mediaItem != null) {
                        // Selection goes ahead only when enabled is false. When it is true, the
                        // pairing-expired message is shown instead.
                        if (!item.item.enabled) {
                            int deviceIndex = RecordListFragment.findDeviceIndex(RecordListFragment.this, mediaItem, item.item.programId);

                            // The connection state is built from the metadata's string form.
                            ConnectionState connection = new ConnectionState(item.item.metadata.toString());

                            // 現在選択中のアイテムを保持
                            if (RecordListFragment.getTabHost(RecordListFragment.this).getCurrentTab() == 1) {
                                RecordListFragment.getPendingItemRef(RecordListFragment.this).clear();
                                RecordListFragment.setItemRef(RecordListFragment.this, new WeakReference<RecordItem>(item));
                            }
                            // The device index found above is passed as the state argument.
                            RecordListFragment.getListener(RecordListFragment.this).onItemSelected(item.item.metadata, connection,deviceIndex);
                        } else {
                            RecordListFragment.showErrorMessage(RecordListFragment.this, null, getString(R.string.error_pairing_expired_for_play));
                        }
                    } else {
                        if ((item.item.recordPath != null) && (!item.item.recordPath.isEmpty())) {
                            RecordListFragment.getListener(RecordListFragment.this).onShowError(item.item.recordPath);
                        }
                    }
                }
            });

            // This recomputes the enabled state of checkImage set earlier from the tab and path.
            // Without a subtitle, the whole row and its buttons are disabled whatever the path.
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
            final OptionList myOption = RecordListFragment.getApplication3(RecordListFragment.this).findDevice(item.item.programId);
            // The download area is shown when the option is repeating or has data, and hidden only
            // when both are false.
            if ((myOption.isRepeat() == false) && (myOption.hasData() == false)) {
                holder.downloadLayout.setVisibility(View.INVISIBLE);
            } else {
                holder.downloadLayout.setVisibility(View.VISIBLE);
            }
            if (tabIndex == 1) {
                if (item.item.viewed) {
                    holder.buttonLayout.setVisibility(View.INVISIBLE);
                    holder.thumbImage.setVisibility(View.INVISIBLE);
                } else {
                    holder.buttonLayout.setVisibility(View.VISIBLE);
                    holder.thumbImage.setVisibility(View.VISIBLE);
                }
                final String myImpossibleErrCode030 = "030";

                // Rows with code "030" are collapsed and hidden
                if ((item.item.extraText != null) && (item.item.extraText.equals(myImpossibleErrCode030))) {
                    if (view.getVisibility() == View.VISIBLE) {
                        // A collapsed row gets a height of 1 before it is hidden. Recycled views
                        // keep this state, so the branch below makes a GONE view visible again
                        // with a height of 0 when it is reused for another item.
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

                // This runs after the viewed check so that a failed item always shows the button
                // layout and error icon, even when it has been viewed.
                if (item.failed == true) {
                    holder.buttonLayout.setVisibility(View.VISIBLE);
                    holder.thumbImage.setVisibility(View.INVISIBLE);
                    holder.errorDetectImage.setVisibility(View.VISIBLE);
                } else {
                    holder.errorDetectImage.setVisibility(View.INVISIBLE);
                }
            }
            // The reserve label is never shown by this adapter.
            holder.reserveLabel.setVisibility(View.GONE);
            // Download state is applied last, after the row's tag has been set to this item.
            RecordListFragment.this.updateDownloadState(view);
            return view;
        }
    }
}
