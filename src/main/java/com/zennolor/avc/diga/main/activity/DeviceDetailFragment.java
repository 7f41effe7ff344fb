/*
 * Shows the detail screen for one device record, which is looked up in MOJApplication by the udn
 * given through setUdn. That udn must be set before the view is created. onCreateView shows the
 * friendly name and builds two lists of picture-quality options, home (type 1) and internet (type
 * 2), from the record's session. Tapping an option writes it to the record and redraws that list.
 * Devices with the MC_DMRS capability also get two rows that make this record the application's
 * renderer or clear it. A server list request shows its type 1 result in a nested
 * DiskCapacityFragment, and the back button stops that request and hands the ConnectionState to
 * the listener.
 */
package com.zennolor.avc.diga.main.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.moj.R;

import app.epg.model.KeyValuePair;
import app.device2.DeviceRecord;
import app.device2.DiskInfo;
import app.parse.ConnectionState;
import app.remote.DigaApiClient;
import app.ui.fragment.DiskCapacityFragment;
import app.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Before use it needs activity from onAttach(Context), a udn, an arguments bundle, and a listener
 * set before the back button is pressed.
 */
public class DeviceDetailFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {

	private static final String	TAG		= DeviceDetailFragment.class.getSimpleName();

	/**
	 * Keys under which showDiskCapacity puts the disk list and the device-type flag into the
	 * DiskCapacityFragment arguments.
	 */
	public static String DISK_DATA_LIST_KEY = "DISK_DATA_LIST";
	public static String SHOW_DEVICE_TYPE_KEY = "SHOW_DEVICE_TYPE";

	private Activity activity = null;

	/**
	 * Id of the device record; each adapter draw and item click looks the record up again by this
	 * value.
	 */
	private String udn = null;
	/**
	 * Passed unchanged to the listener when settings are saved; set only through setDevice.
	 */
	private ConnectionState device = null;
	/**
	 * Application renderer as seen by this screen; null when none is set or after this device was
	 * cleared.
	 */
	private DeviceRecord currentRenderer = null;
	/**
	 * Record for udn, fetched once in onCreateView and used for the name, quality lists,
	 * capability check and renderer choice.
	 */
	private DeviceRecord renderer = null;
	/**
	 * From the NOLOGIN argument; when true the renderer description is made INVISIBLE, so it keeps
	 * its space.
	 */
	private boolean noLogin = false;

	private TextView inetDescription, homeDescription;

	private final String locationKey = "LOCATION";
	private final String nameKey = "NAME";



	/**
	 * Receives the ConnectionState when the user leaves through the back button or the host calls
	 * applySettings.
	 */
	public interface DeviceSelectionListener {
		public void onDeviceSelected(ConnectionState device);
	}

	private DeviceSelectionListener listener = null;
	public void setListener(DeviceSelectionListener listener) {
		this.listener = listener;
	}


	// 設定画面の画質設定関連-----------------------------------------------------------START
	private TextView descriptionText;


	private ImageView inetQualityImage;
	private ImageView homeQualityImage;
	private QualityAdapter homeAdapter = null;
	private QualityAdapter inetAdapter = null;
	private ListView homeList = null;
	private ListView inetList = null;

	/**
	 * One quality option: type 1 for the home list, 2 for the internet list; name is the key
	 * written to the record, label is the text shown.
	 */
	private class QualityItem {
		int type;
		String name;
		String label;
		public QualityItem(int type, String name, String label) {
			this.type = type;
			this.name = name;
			this.label = label;
		}

		public int getType() {
			return this.type;
		}

		public String getName() {
			return this.name;
		}

		public String getLabel() {
			return this.label;
		}
	}
	private DigaApiClient apiClient;
	private DigaApiClient.EntryCallback controllerCallback = new DigaApiClient.EntryCallback() {
		@Override
		public void onResult(int type, String code, String detail, ArrayList<DiskInfo> diskList) {
			// Only type 1 results carry a disk list to show; other types, codes and details are
			// ignored.
			if (type == 1) {
				showDiskCapacity(diskList);
			}
		}
	};

	/**
	 * Draws a row's label and shows its check icon only when the row's name equals the quality
	 * stored in the record, so the check follows the record, not the tapped row.
	 */
	private class QualityAdapter extends ArrayAdapter<QualityItem> {
		private LayoutInflater inflater;

		public QualityAdapter(Context context, ArrayList<QualityItem> items) {
			super(context, R.layout.quality_list_cell, items);
			this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// A recycled convertView is reused; only its text and check icon are reset below.
				convertView = inflater.inflate(R.layout.quality_list_cell, null);
			}
			int type = ((QualityItem)getItem(position)).getType();
			String name = ((QualityItem)getItem(position)).getName();
			String label = ((QualityItem)getItem(position)).getLabel();

			((TextView)convertView.findViewById(R.id.text_quality_option)).setText(label);

			ImageView checkedIcon = (ImageView)convertView.findViewById(R.id.ic_quality_option_check);
			DeviceRecord item = ((MOJApplication)activity.getApplication()).findItemById(udn);

			// Example: a home row named X shows its check only if resolveHomeQuality() returns X;
			// an internet row compares against resolveInetQuality().
			String itemName = (type == 1) ? item.resolveHomeQuality() : item.resolveInetQuality();
			int visibility = View.GONE;
			if (itemName.equals(name)) visibility = View.VISIBLE;
			checkedIcon.setVisibility(visibility);

			return convertView;
		}
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
			QualityItem selectedItem = (QualityItem)adapter.getItemAtPosition(position);
			int type = selectedItem.getType();
			String name = selectedItem.getName();

			// The record is fetched fresh, changed and passed to addItem; the redraw below makes
			// getView look it up again by udn to move the check icon.
			DeviceRecord item = ((MOJApplication)activity.getApplication()).findItemById(udn);

			if (type == 1) {
				item.setEncQualityHome(name);
			} else {
				item.setEncQualityInet(name);
			}
			((MOJApplication) activity.getApplication()).addItem(item);

			// Only the list of the tapped type is redrawn; notifyDataSetChanged plus
			// invalidateViews makes each visible row run getView again.
			if (type == 1) {
				homeAdapter.notifyDataSetChanged();
				homeList.invalidateViews();
			} else {
				inetAdapter.notifyDataSetChanged();
				inetList.invalidateViews();
			}
		}
	};

	/*
	 * ディスク容量情報表示
	 */
	private void showDiskCapacity(ArrayList<DiskInfo> diskDataList) {
		// FragmentTransactionを得る
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		// フラグメントを作成
		DiskCapacityFragment diskCapacityFragment = new DiskCapacityFragment();
		// フラグメントに渡す引数を作成
		Bundle args = new Bundle();
		args.putSerializable(DISK_DATA_LIST_KEY, diskDataList);
		// 機器種別の表示フラグ
		if (renderer.session.isTv()) {
			// True only for a TV session; it is the device-type display flag for the disk
			// fragment.
			args.putBoolean(SHOW_DEVICE_TYPE_KEY, true);
		} else {
			args.putBoolean(SHOW_DEVICE_TYPE_KEY, false);
		}
		// 引数を渡す
		diskCapacityFragment.setArguments(args);
		// フラグメントを置き換え
		transaction.replace(R.id.disk_capacity, diskCapacityFragment);
		// Each shown result replaces the container's fragment and adds a back stack entry, so a
		// back press undoes the latest replacement first.
		transaction.addToBackStack(null);
		transaction.commit();
	}

	//--画質設定関連-----------------------------------------------------------END

	/*
	 * 設定値保存
	 */
	private void saveSettings() {
		// The API client is stopped first, so no server list result reaches this fragment after
		// the listener has been told.
		apiClient.stop();
		// The listener must have been set through setListener; the device passed is whatever
		// setDevice last stored.
		listener.onDeviceSelected(device);
	}

	/*
	 * Public setting
	 */
	public void applySettings() {
		// Lets the host trigger the same stop-and-notify path as the back button.
		saveSettings();
	}

	/*
	 *  Public Device Info setting.
	 */
	public void setDevice(ConnectionState device) {
		this.device = device;
	}
	public void setUdn(String udn) {
		this.udn = udn;
	}

	/**
	 * Only the Context overload stores activity; this one does no more than the superclass.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The adapters and click handlers reach MOJApplication through activity, so it must be set
        // before onCreateView.
        activity = (Activity) context;
    }


	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.not_setting_renderer:
			// Clearing applies only when this device is the application's renderer; otherwise only
			// the check marks change.
			if(currentRenderer != null && currentRenderer.session.getUdn().equals(renderer.session.getUdn())) {
				((MOJApplication) activity.getApplication()).clearRendererItem();
				currentRenderer = null;
			}
			notSettingCheck.setVisibility(View.VISIBLE);
			settingCheck.setVisibility(View.GONE);
			break;
		case R.id.setting_renderer:
			((MOJApplication) activity.getApplication()).setRendererItem(renderer);
			// Stores this record as the application's renderer and mirrors it in currentRenderer.
			currentRenderer  = renderer;
			notSettingCheck.setVisibility(View.GONE);
			settingCheck.setVisibility(View.VISIBLE);
			break;
		case R.id.device_detail_back_img:
			saveSettings();
			break;
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_device_detail, container, false);
		Logger.log(TAG, "onCreate");

		super.onCreate(savedInstanceState);

		// 画面向きの設定
		MOJApplication mojApplication = (MOJApplication)(getActivity().getApplication());
		// Tablets follow the user's rotation; phones stay in portrait.
		if (mojApplication.isTablet()) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		} else {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// getArguments() must be non-null; a missing NOLOGIN key gives false.
		noLogin = getArguments().getBoolean("NOLOGIN", false);

		// udn must already be set, since the record's session is used below without a null check.
		renderer = ((MOJApplication) activity.getApplication()).findItemById(udn);

		//レイアウト情報取得---------------------------------------------------START
		//戻るボタン---------------------------------------------START
		backImage = ((ImageView) view.findViewById(R.id.device_detail_back_img));
		backImage.setOnClickListener(this);
		backImage.setOnTouchListener(this);
		backImage.setVisibility(View.VISIBLE);
		//戻るボタン---------------------------------------------END

		//設定画面------------------------------------------------START
		descriptionText = ((TextView) view.findViewById(R.id.device_detail_text));
		descriptionText.setText(R.string.device_detail);
		// friendly name
		TextView friendlyNameLabel =  (TextView) view.findViewById(R.id.device_detail_friendly_name);
		friendlyNameLabel.setText(renderer.session.getFriendlyName());
		// 画質説明
		homeQualityImage = (ImageView)view.findViewById(R.id.picture_quality_img_home);
		inetQualityImage = (ImageView)view.findViewById(R.id.picture_quality_img_inet);
		homeDescription = (TextView)view.findViewById(R.id.picture_quality_descripttion_home);
		inetDescription	= (TextView)view.findViewById(R.id.picture_quality_descripttion_inet);

		homeDescription.setVisibility(View.GONE);
		inetDescription.setVisibility(View.GONE);

		TextView rendererDescription = (TextView) view.findViewById(R.id.renderer_description);
		if (noLogin) {
			rendererDescription.setVisibility(View.INVISIBLE);
		} else {
			rendererDescription.setVisibility(View.VISIBLE);
		}

		ArrayList<QualityItem> homeArr = new ArrayList<QualityItem>();
		List<KeyValuePair> homeQuality = renderer.session.getHomeEncEntries();
		for (int i = 0; i < homeQuality.size(); i++) {
			// Each entry becomes a type 1 item: key as the stored name, value as the shown label.
			homeArr.add(new QualityItem(1,homeQuality.get(i).getKey(),homeQuality.get(i).getValue()));
		}

		homeAdapter = new QualityAdapter(activity, homeArr);
		homeList = (ListView)view.findViewById(R.id.picture_quality_options_of_home);
		ViewGroup.LayoutParams homeListParam = homeList.getLayoutParams();
		// The layout height is taken as one row's height and multiplied by the row count so every
		// option shows; e.g. 50 px and 3 options gives 150, and no options gives 0.
		homeListParam.height *= homeArr.size();
		homeList.setLayoutParams(homeListParam);
		homeList.setAdapter(homeAdapter);
		homeList.setVisibility(View.VISIBLE);
		homeList.setOnItemClickListener(itemClickListener);


		ArrayList<QualityItem> inetArr = new ArrayList<QualityItem>();
		List<KeyValuePair> inetQuality = renderer.session.getInetEncEntries();
		for (int i = 0; i < inetQuality.size(); i++) {
			inetArr.add(new QualityItem(2,inetQuality.get(i).getKey(),inetQuality.get(i).getValue()));
		}
		inetAdapter = new QualityAdapter(activity, inetArr);
		inetList = (ListView)view.findViewById(R.id.picture_quality_options_of_inet);
		ViewGroup.LayoutParams inetListParam = inetList.getLayoutParams();
		// Sized the same way as the home list, using the internet option count.
		inetListParam.height *= inetArr.size();
		inetList.setLayoutParams(inetListParam);
		inetList.setAdapter(inetAdapter);
		inetList.setVisibility(View.VISIBLE);
		inetList.setOnItemClickListener(itemClickListener);

		// Renderer rows and check icons are looked up and wired only for this capability;
		// otherwise those fields stay null and their click cases cannot fire.
		if (renderer.session.hasDeviceCap("MC_DMRS")) {
			rendererSettingLayout = (LinearLayout) view.findViewById(R.id.renderer_setting_layout);
			notSettingLayout = (LinearLayout) view.findViewById(R.id.not_setting_renderer);
			notSettingLayout.setOnClickListener(this);
			settingLayout = (LinearLayout) view.findViewById(R.id.setting_renderer);
			settingLayout.setOnClickListener(this);

			notSettingCheck = (ImageView) view.findViewById(R.id.not_setting_renderer_check);
			settingCheck = (ImageView) view.findViewById(R.id.setting_renderer_check);
			rendererSettingLayout.setVisibility(View.VISIBLE);

			currentRenderer = ((MOJApplication) activity.getApplication()).findRendererItem();
			// Compared by session udn, so "set" is checked when the stored renderer is this device
			// even if it is another object.
			if(currentRenderer != null && currentRenderer.session.getUdn().equals(renderer.session.getUdn())) {
				notSettingCheck.setVisibility(View.GONE);
				settingCheck.setVisibility(View.VISIBLE);
			} else {
				notSettingCheck.setVisibility(View.VISIBLE);
				settingCheck.setVisibility(View.GONE);
			}
		}
		apiClient = ((MOJApplication) getActivity().getApplicationContext()).getDigaApiClient();
		// Results arrive through controllerCallback and may add the disk capacity fragment;
		// saveSettings stops this client.
		apiClient.startServerList(controllerCallback, udn);

		//設定画面------------------------------------------------END
		//レイアウト情報取得---------------------------------------------------END
		return view;
	}

	/**
	 * View fields assigned in onCreateView; the renderer ones only when the device has MC_DMRS.
	 */
	private ImageView backImage;
	private LinearLayout notSettingLayout;
	private LinearLayout settingLayout;
	private ImageView notSettingCheck;
	private ImageView settingCheck;
	private LinearLayout rendererSettingLayout;

	/**
	 * 戻るボタン選択時の暗転対応
	 * @param view
	 * 		選択されたボタン
	 * @param event
	 * 		実行内容(押下、解除)
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (view.getId()) {
		case R.id.device_detail_back_img:
			// Dims the back button while pressed and restores full opacity on release or cancel.
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				backImage.setAlpha(0.09803922f);
			}
			if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				backImage.setAlpha(1.0f);
			}
			break;
		}
		// Returning false leaves the event unconsumed, so onClick still gets the tap and saves.
		return false;
	}
}
