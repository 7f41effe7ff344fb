package com.zennolor.avc.diga.main.activity;

import android.app.Fragment;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.zennolor.avc.diga.moj.R;

import device.DeviceRecord;
import dmr.control.DmrController;
import app.parse.ConnectionState;
import media.MediaItem;
import app.epg.model.CategoryInfo;
import app.epg.model.SceneInfo;
import app.epg.model.ScheduleEntry;
import app.epg.model.TrackSet;
import monitor.StatusMonitor;
import app.remote.ApiRequestTask;
import app.remote.DigaApiClient;
import app.remote.TransactionMonitor;
import app.ui.AppUtils;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;

/**
 * Hosts the recording list and scene-search list, and switches per-row download controls by the
 * row's download state.
 */
public class RecordListFragment extends Fragment implements View.OnClickListener {

	@Override
	public void onPause() {
		super.onPause();
		this.isPaused = true;
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	/**
	 * Cancels both requests and drops the references so a later restart issues fresh requests.
	 * This happens before super.onStop().
	 */
	@Override
	public void onStop() {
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
    private TableLayout firstTableLayout;
    private TableLayout secondTableLayout;
    private String currentId;
    private TableLayout thirdTableLayout;
    private TabHost tabHost;
    private TabWidget tabWidget;
    private RelativeLayout firstPanel;
    private RelativeLayout secondPanel;
    private MOJApplication application = null;
    private StatusMonitor playbackController = null;
    private DigaApiClient apiClient = null;
    private DmrController dmrController = null;
    private TransactionMonitor transactionMonitor = null;
    private boolean isBusy = false;
    private boolean isPaused = false;
    private SwipeAndShareView swipeShareView = null;
    private final int startIndex;
    private FloatingButton floatingButton;
    private Timer timer;
    private FrameLayout contentFrame;
    private SwipeRefreshLayout swipeRefresh;
    private final int maxCount;
    private String selectedKey;
    private ApiRequestTask cachedPage;
    private ApiRequestTask dataProviderB;
    private DigaApiClient.ResultListener resultListener;

    private class DeviceEntry {
		TrackSet       deviceInfo;
	}
    /**
     * The info argument and its controlInfo must be non-null; both are dereferenced. A null
     * current device clears the renderer name instead of failing.
     */
    public void setRendererInfo(MediaItem info) {
        DeviceRecord device = this.application.findCurrentItem();
        if (device != null) {
            swipeShareView.setRendererFriendlyName(device.renderer.getFriendlyName());
        } else {
            swipeShareView.setRendererFriendlyName(null);
        }
        swipeShareView.setCtrlType(Integer.valueOf(info.controlInfo.ctrlType));
        swipeShareView.setIconUrl(info.controlInfo.iconUrl);
        swipeShareView.setExtraParam(info);
        swipeShareView.activate();
        // Pull-to-refresh is turned off once the share view is active. Nothing in this method
        // turns it back on.
        this.swipeRefresh.setEnabled(false);
    }

    /**
     * The view must carry an ItemViewHolder under R.string.view_holder and its RecordItem under
     * the default tag. The holder uses a keyed tag so the default tag stays free for the row data.
     */
    public void updateDownloadState(View seekBarView) {
        ItemViewHolder holder = (ItemViewHolder) seekBarView.getTag(R.string.view_holder);
        RecordItem rec = (RecordItem)seekBarView.getTag();
        do {
	        // Item cannot be downloaded: only a disabled download button is shown
	        if (! rec.item.isRepeat) {
            	holder.downloadImage.setVisibility(View.VISIBLE);
            	holder.downloadImage.setEnabled(false);
            	holder.deleteImage.setVisibility(View.INVISIBLE);
            	holder.progressBar.setVisibility(View.INVISIBLE);
            	return;
        	}
        	// State codes: 1 shows an empty bar, 2 shows downloadProgress2 as the bar position, 3
        	// sets a full bar with download disabled, 4 shows only delete, and 5 shows a disabled
        	// bar. Any other value, including 0, shows an enabled download button.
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
        // The check mark is tied to the tab: selection shows on tab 1 and cancellation on tab 2.
        // On any other tab it is always hidden.
        holder.deleteImage.setEnabled(true);
        if ((rec.selected && tabHost.getCurrentTab() == 1)
                || (rec.cancelled && tabHost.getCurrentTab() == 2)) {
            holder.checkLayout.setVisibility(View.VISIBLE);
        } else {
            holder.checkLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Count and items come from getItems(), not from the list handed to super. The list given to
     * the constructor is never what gets drawn.
     */
    class RecordListAdapter extends ArrayAdapter<CategoryInfo> {
        public RecordListAdapter(Context context, ArrayList<CategoryInfo> listitems) {
            super(context, R.layout.allreclist_list_cell, listitems);
        }
        @Override
        public CategoryInfo getItem(int position) {
        	ArrayList<CategoryInfo> ilist = getItems(RecordListFragment.this);
            return ilist.get(position);
        }
        @Override
        public int getCount() {
            ArrayList<CategoryInfo> ilist = getItems(RecordListFragment.this);
        	return ilist.size();
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView( final int position, View cv, ViewGroup parent) {
            ItemViewHolder holder;
            if (cv == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                // Inflating with a null parent means the cell layout's own layout params are not
                // applied.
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
            // Listeners are rebuilt on every bind so a recycled view acts on this position's item,
            // not the one it showed before.
            final CategoryInfo info = (CategoryInfo)getItems(RecordListFragment.this).get(position);
            holder.durationText.setText(info.title);
            long date1 = info.date;
            DateFormat formater = AppUtils.getDateFormat(getString(R.string.wal_date_format));
            int secdCount = info.duration;
            // Integer division truncates the duration, so 3599 s shows as 59 min.
            int minCount = secdCount / 60;
            holder.extraInfoText.setText(
                    formater.format(new Date(date1))
                    + getString(R.string.wal_duration_format_m, minCount));
            holder.deviceNameLabel.setVisibility(View.GONE);
            holder.buttonLayout.setVisibility(View.GONE);
            holder.badgeImage.setOnClickListener(new OverflowMenuClickListener(this,info));
            holder.detailImage.setVisibility(View.INVISIBLE);
            holder.rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
            		// Taps are ignored while the fragment is not interactive. Scroll state for the
            		// current tab is saved before the category opens.
            		if (! isInteractive(RecordListFragment.this)) return;
                    getToolbarPanel(RecordListFragment.this).setVisibility(View.GONE);
                    updateScrollState(RecordListFragment.this, getTabHost(RecordListFragment.this).getCurrentTab());
                    setLastUpdate(RecordListFragment.this, System.currentTimeMillis());
                    String catID = info.categoryId;
                    // A null or empty categoryId still hides the toolbar and records the time, but
                    // opens nothing.
                    if ((catID != null) && !catID.isEmpty()) {
                        getListener(RecordListFragment.this).openCategory(info.categoryId);
                    }
                }
            });

            // contentId must be non-null here. Only ids starting with "RR" show the reserve label.
            if(info.contentId.startsWith("RR")){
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
     * Like RecordListAdapter, this reads rows from getSearchItems() rather than from the array
     * passed to super.
     */
    private class SceneSearchAdapter extends ArrayAdapter<SceneInfo> {
        public SceneSearchAdapter(Context context, ArrayList<SceneInfo> array) {
            super(context, R.layout.allreclist_scenesearch_list_cell, array);
        }
        @Override
        public SceneInfo getItem(int position) {
            return (SceneInfo) getSearchItems(RecordListFragment.this).get(position);
        }

        @Override
        public int getCount() {
            return getSearchItems(RecordListFragment.this).size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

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

            scene = (SceneInfo) getSearchItems(RecordListFragment.this).get(position);
            holder.rootLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // On a non-tablet layout, both long press and tap show the premium-only
                    // message. Its link target is the currently selected id.
                    if (! getMojApplication(RecordListFragment.this).isTabletLayout()) {
                        String message = getString(
                                R.string.alert_premium_only_msg);
                        String catID = String.format("<a href=%s>", getSelectedId(RecordListFragment.this));
                        message += "<BR><BR>";
                        message += getString(
                                R.string.alert_takeout_quality_is_premium_only_link,
                                        catID, "</a>");
                        showErrorMessage(RecordListFragment.this, "", message);
                        // Returning false leaves the long press unconsumed, so the click listener
                        // below also runs when the finger lifts.
                        return false;
                    }
                    // Unlike the tap path, this does not check mediaItem for null before use.
                    setRendererInfo(scene.mediaItem);
                    getListView(RecordListFragment.this).setVerticalScrollBarEnabled(false);
                    setLoading(RecordListFragment.this, true);
                    return false;
                }
            });
            holder.rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
            		if (! isInteractive(RecordListFragment.this)) return;
                    if (! getMojApplication(RecordListFragment.this).isTabletLayout()) {
                        String message = getString(
                                R.string.alert_premium_only_msg);
                        String catID = String.format("<a href=%s>", getSelectedId(RecordListFragment.this));
                        message += "<BR><BR>";
                        message += getString(
                                R.string.alert_takeout_quality_is_premium_only_link,
                                catID, "</a>");
                        showErrorMessage(RecordListFragment.this, "", message);
                        return;
                    }
                    setLastUpdate(RecordListFragment.this, System.currentTimeMillis());
                    // The timestamp is recorded even when there is nothing to play.
                    if (scene.mediaItem == null) {
                        return;
                    }
                    if (! scene.pairingExpired) {
                        String deviceId = scene.deviceId;
                        // The index found from the scene's deviceId is passed to play() as the tab
                        // to use.
                        int currentTab = findDeviceIndex(RecordListFragment.this, scene.mediaItem, deviceId);        ///-- 商品のdeviceIdからデバイスのインデックスを得る
                        ConnectionState connectState = new ConnectionState(scene.mediaItem.toString());
                        getListener(RecordListFragment.this).play(scene.mediaItem, connectState, currentTab);
                    } else {
                        showErrorMessage(RecordListFragment.this, null, getString(R.string.error_pairing_expired_for_play));
                    }
                }
            });
            long date = scene.startTime;
            DateFormat formatter = AppUtils.getDateFormat(getString(R.string.wal_date_format));
            int secondCount = scene.durationSec;
            // The scene duration keeps seconds, for example 125 s shows as 2 min 5 s.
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

    private class SceneCellHolder {
        public LinearLayout rootLayout;
        public TextView extraInfoText;
        public TextView sceneNameText;
        public TextView titleText;
        public TextView serviceText;
    }

    interface ActionCallback {
        void accept(String uri);
	}

    /**
     * This is per-row state read by updateDownloadState. downloadProgress holds the state code and
     * downloadProgress2 holds the bar position used in state 2.
     */
    class RecordItem {
        ScheduleEntry item;
        String title;
        boolean selected = false;
        boolean cancelled = false;
        int     position;
        int  downloadProgress = 0;
        int  downloadProgress2 = 0;
        String statusText;
        boolean failed = false;

        private RecordItem() {}
    }
    class ItemViewHolder {
        public LinearLayout rootLayout;
        public RelativeLayout buttonLayout;
        public ImageView thumbImage;
        public TextView reserveLabel;
        public TextView durationText;
        public ImageView badgeImage;
        public TextView extraInfoText;
        public TextView deviceNameLabel;
        public ImageView detailImage;
        public ImageView errorDetectImage;
        public RelativeLayout checkLayout;
        public ImageView downloadImage;
        public ImageView deleteImage;
        public ProgressBar progressBar;

        private ItemViewHolder() {}
    }
}
