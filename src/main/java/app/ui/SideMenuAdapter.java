/*
 * Backs a navigation drawer's list with a single shared adapter whose rows come from a fixed,
 * ordered list of menu entries that init creates. The entries are a notice, plain items, an
 * expandable device section, an expandable help section and a trailing blank row. applyConfig
 * reads a connection-state object into the notice text and the device list, while setOnline and
 * setMenuActive change colours and icons. getView builds or refreshes each row from that shared
 * state. onClick either toggles a section and saves its open state in the application object, or
 * forwards an action tag to the application's menu bridge and closes the drawer. init must run
 * before any other call, since every builder uses the context, inflater and title map it sets.
 */
package app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.Spannable;
import android.text.Spannable.Factory;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.device2.DeviceRecord;
import app.parse.ConnectionState;
import app.parse.DeviceListParser;
import app.prefs.HistoryStore;
import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.moj.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class SideMenuAdapter extends BaseAdapter implements OnClickListener {
	// View.setTag のキー
	private static final int UIntTag = 268435456;
	/**
	 * The device id string that onClick passes with the action. It is set only on the per-device
	 * entries.
	 */
	private static final int DeviceIdTag = 268435457;
	/**
	 * A Boolean flag that onClick ORs with the offline field to work out the flag it sends. The
	 * toggle headers and invalid-device headers don't need it.
	 */
	private static final int ValueTag = 268435458;

	private final double millisPerSecond = 1000.0;
	private final double secondsPerMinute = 60.0;
	private final double minutesPerHour = 60.0;
	private final double hoursPerDay = 24.0;
	private final double daysPerMonth = 30.0;

	/**
	 * Set by init. Every builder uses it for strings, colours, drawables and the application
	 * object.
	 */
	Context context = null;
	private LayoutInflater inflater = null;
	/**
	 * Closed by onClick after each forwarded action, but never after a section toggle.
	 */
	private DrawerLayout drawer = null;
	/**
	 * The order matters: getView treats position 1 as the first entry after the notice at position
	 * 0.
	 */
	private ArrayList<MenuItem> items = null;
	/**
	 * noticeTitle and noticeLink are either both non-empty or both null, as applyConfig sets them
	 * together.
	 */
	private String noticeTitle = null;
	private String noticeLink = null;
	/**
	 * Inflated once by buildDeviceListCell and then reused for every later request for the device
	 * row.
	 */
	private View deviceListCell = null;
	/**
	 * The container of per-device cells. buildDeviceList refills this same view in place, so it
	 * stays attached inside deviceListCell.
	 */
	private View deviceListGroup = null;
	/**
	 * Set by applyConfig after the device list is rebuilt. It is cleared only when getView
	 * refreshes the recycled device row.
	 */
	private boolean needsRebuild = false;
	private boolean active = true;
	private boolean offline = false;
	/**
	 * The last applied state. setOnline and setMenuActive reset it to null on a real change, so
	 * the next applyConfig runs in full even with identical input.
	 */
	private ConnectionState config = null;
	/**
	 * Maps a localized menu title to the action tag that onClick sends. Titles without an entry
	 * get no click listener.
	 */
	private HashMap<String, String> tagMap = null;
	/**
	 * Filled by applyConfig from DeviceListParser. It stays null until the first config arrives,
	 * and every loop guards against that.
	 */
	private ArrayList<DeviceListParser.DeviceInfo2> devices;

	/**
	 * An immutable description of one drawer entry. An empty title marks the untitled notice row
	 * or the blank filler row.
	 */
	public static class MenuItem {
		private String title;
		private int activeIcon;
		private int inactiveIcon;
		private boolean needsNetwork;
		private boolean availableOffline;
		private int kind;
		
		/**
		 * These values are compared in getView to pick a builder. kindItem rows go through
		 * buildMenuCell.
		 */
		public static int kindItem = 0, kindDevices = 1, kindHelp = 2, kindNotice = 3;
		
		public MenuItem(String title, int activeIcon, int inactiveIcon, int kind, boolean needsNetwork, boolean availableOffline) {
			this.title = title;
			this.activeIcon = activeIcon;
			this.inactiveIcon = inactiveIcon;
			this.kind = kind;
			this.needsNetwork = needsNetwork;
			this.availableOffline = availableOffline;
		}
		/**
		 * The same as the six-argument constructor, with kind fixed to kindItem.
		 */
		public MenuItem(String title, int activeIcon, int inactiveIcon, boolean needsNetwork, boolean availableOffline) {
			this.title = title;
			this.activeIcon = activeIcon;
			this.inactiveIcon = inactiveIcon;
			this.kind = MenuItem.kindItem;
			this.needsNetwork = needsNetwork;
			this.availableOffline = availableOffline;
		}
		public boolean getAvailableOffline() {
			return availableOffline;
		}
		public boolean getNeedsNetwork() {
			return needsNetwork;
		}
		public int getActiveIcon() {
			return activeIcon;
		}
		public int getInactiveIcon() {
			return inactiveIcon;
		}
		public String getTitle() {
			return title;
		}
		public int getKind() {
			return kind;
		}
	};
	
	/**
	 * Collapses a section vertically over 200 ms. The view becomes GONE only when the listener
	 * fires at the end, so it still reports VISIBLE during the animation. The indicator switches
	 * to the open icon at once.
	 */
	private void hideSection(final View section, final ImageView icon) {
		Animation anim = new ScaleAnimation(1, 1, 1, 0);
		anim.setDuration(200);
		anim.setFillAfter(false);
		anim.setFillBefore(true);
		anim.setFillEnabled(true);
		anim.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation a) {
			}
			@Override
			public void onAnimationEnd(Animation a) {
				section.setVisibility(View.GONE);
			}
			@Override
			public void onAnimationRepeat(Animation a) {
			}
		});
		section.startAnimation(anim);
		icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.menu_open_m));
	}
	
	/**
	 * Makes the view visible before starting so the grow animation, from zero to full height, is
	 * drawn. The indicator then shows the close icon.
	 */
	private void showSection(final View section, final ImageView icon) {
		section.setVisibility(View.VISIBLE);
		Animation anim = new ScaleAnimation(1, 1, 0, 1);
		anim.setDuration(200);
		anim.setFillAfter(false);
		anim.setFillBefore(true);
		anim.setFillEnabled(true);
		section.startAnimation(anim);
		
		icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.menu_close_m));
	}
	
	/**
	 * Same as hideSection but with a zero duration, used when rows are rebuilt. The switch to GONE
	 * still goes through the listener once the animation has run.
	 */
	private void hideSectionInstant(final View section, final ImageView icon) {
		Animation anim = new ScaleAnimation(1, 1, 1, 0);
		anim.setDuration(0);
		anim.setFillAfter(false);
		anim.setFillBefore(true);
		anim.setFillEnabled(true);
		anim.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation a) {
			}
			@Override
			public void onAnimationEnd(Animation a) {
				section.setVisibility(View.GONE);
			}
			@Override
			public void onAnimationRepeat(Animation a) {
			}
		});
		section.startAnimation(anim);
		icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.menu_open_m));
	}
	
	/**
	 * Restores a saved open state without a visible animation. The view is made visible directly,
	 * so the state holds even before the zero-length animation runs.
	 */
	private void showSectionInstant(final View section, final ImageView icon) {
		section.setVisibility(View.VISIBLE);
		
		Animation anim = new ScaleAnimation(1, 1, 0, 1);
		anim.setDuration(0);
		anim.setFillAfter(false);
		anim.setFillBefore(true);
		anim.setFillEnabled(true);
		section.startAnimation(anim);
		
		icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.menu_close_m));
	}
	
	/**
	 * Private so that getInstance is the only source. All state lives in this one object and
	 * persists across every caller.
	 */
	private SideMenuAdapter() {
	}
	
	private static SideMenuAdapter instance = new SideMenuAdapter();
	
	public static SideMenuAdapter getInstance() {
		return instance;
	}
	
	private boolean isRecent(String pairDate) {
    	// Both dates use the yyyyMMdd format, and today's date comes from AppUtils in that same
    	// format.
    	Date dp = AppUtils.parseDate(pairDate, "yyyyMMdd");
    	Date dt = AppUtils.parseDate(AppUtils.getTodayTokyoDate(), "yyyyMMdd");

    	double diff_days = 0;
		if (dp != null && dt != null) {
			// The difference is the pair date minus today in milliseconds. The limit is 30 ×
			// 86,400,000 = 2,592,000,000, so a date exactly 30 days ahead still counts and a date
			// 31 days ahead does not.
			diff_days = dp.getTime() - dt.getTime();
			// 過去の日付、または30日以内の日付なら対象
			if (diff_days > (1000d * 60d * 60d * 24d * 30d)) {
				return false;
			}
		} else {
			// If either date fails to parse, the result is not recent.
			return false;
		}
		return true;
	}
	
	/**
	 * Fills the shared device group with one cell per device, inflating the group only the first
	 * time. The group is emptied first, so repeated calls replace the old cells rather than adding
	 * to them.
	 */
	private View buildDeviceList() {
		View row = null;
		if (deviceListGroup == null) {
			row = inflater.inflate(R.layout.menu_devicelist, null);
		} else {
			row = deviceListGroup;
		}
		((ViewGroup)row).removeAllViews();
		// With no devices yet, the group is returned empty.
		if (devices != null) {
			for (int i = 0; i < devices.size(); i++) {
				DeviceListParser.DeviceInfo2 device = devices.get(i);

				String deviceId = device.getDeviceId();
				String deviceName = device.getDisplayName();
				int caps = device.getCapabilities();
				boolean expired = device.isExpired();
				boolean valid = device.isValid();

				View sub = inflater.inflate(R.layout.menu_devicemenu_cell, null);

				TextView tv = (TextView)sub.findViewById(R.id.menu_text_device);
				// A device with an empty display name shows a placeholder string instead.
				if (deviceName.isEmpty()) {
					deviceName = context.getString(R.string.not_registered_device);
				}
				tv.setText(deviceName);
				// Only valid devices get their sub-entries wired. Each entry carries its action
				// tag, device id and ValueTag, and one capability bit decides whether it shows.
				if (valid) {
					View menu = sub.findViewById(R.id.menu_device);
					// The "deviceId16" tag makes tapping the header toggle the sub-entry body, not
					// send an action.
					menu.setTag(UIntTag, "deviceId16");
					menu.setTag(ValueTag, Boolean.TRUE);
					menu.setTag(DeviceIdTag, deviceId);
					menu.setOnClickListener(this);
					
					menu = sub.findViewById(R.id.menu_tuner);
					menu.setTag(UIntTag, "dev_menu_tuner_list");
					menu.setTag(ValueTag, Boolean.TRUE);
					menu.setTag(DeviceIdTag, deviceId);
					menu.setOnClickListener(this);
					// Capability bits used here are 2 for tuner, 1 for recordings, 8 for export, 4
					// for channel recordings, 0x20 for drama series and 0x10 for music. For
					// example, caps 3 shows only the tuner and recordings entries.
					if ((caps & 2) == 2) {
					}
					else {
						menu.setVisibility(View.GONE);
					}
					
					menu = sub.findViewById(R.id.menu_rec);
					menu.setTag(UIntTag, "dev_menu_rec_list");
					// This is the only sub-entry with a FALSE flag. onClick therefore sends
					// !offline for it, where the TRUE entries always send false.
					menu.setTag(ValueTag, Boolean.FALSE);
					menu.setTag(DeviceIdTag, deviceId);
					menu.setOnClickListener(this);
					if ((caps & 1) == 1) {
					}
					else {
						menu.setVisibility(View.GONE);
					}
					
					menu = sub.findViewById(R.id.menu_exportlist);
					menu.setTag(UIntTag, "dev_menu_export_content_list");
					menu.setTag(ValueTag, Boolean.TRUE);
					menu.setTag(DeviceIdTag, deviceId);
					menu.setOnClickListener(this);
					if ((caps & 8) == 8) {
					}
					else {
						menu.setVisibility(View.GONE);
					}
					
					menu = sub.findViewById(R.id.menu_channel);
					menu.setTag(UIntTag, "dev_menu_channel_rec_list");
					menu.setTag(ValueTag, Boolean.TRUE);
					menu.setTag(DeviceIdTag, deviceId);
					menu.setOnClickListener(this);
					if ((caps & 4) == 4) {
					}
					else {
						menu.setVisibility(View.GONE);
					}
					
					menu = sub.findViewById(R.id.menu_dramaseries);
					menu.setTag(UIntTag, "dev_menu_drama_series");
					menu.setTag(ValueTag, Boolean.TRUE);
					menu.setTag(DeviceIdTag, deviceId);
					menu.setOnClickListener(this);
					if ((caps & 0x20) == 0x20) {
					}
					else {
						menu.setVisibility(View.GONE);
					}
					
					menu = sub.findViewById(R.id.menu_music);
					menu.setTag(UIntTag, "dev_menu_music_control");
					menu.setTag(ValueTag, Boolean.TRUE);
					menu.setTag(DeviceIdTag, deviceId);
					menu.setOnClickListener(this);
					if ((caps & 0x10) == 0x10) {
					}
					else {
						menu.setVisibility(View.GONE);
					}

					if (expired) {
						sub.findViewById(R.id.menu_icon_expired).setVisibility(View.VISIBLE);
					}
					else {
						sub.findViewById(R.id.menu_icon_expired).setVisibility(View.GONE);
					}
					int iconEnabled = R.drawable.icn_housouchu_m;
					int enableColor = R.color.menu_gray;
					int disableColor = R.color.menu_gray_down;
					// color is the enabled grey only when the offline field is true. The tuner
					// text below depends only on active.
					int color = offline ? enableColor : disableColor;
					int itemcolor = active ? enableColor : disableColor;
					if (active) {
						((TextView)sub.findViewById(R.id.menu_text_tuner)).setTextColor(ContextCompat.getColor(context, itemcolor));
					} else {
		    	        ((TextView)sub.findViewById(R.id.menu_text_tuner)).setTextColor(ContextCompat.getColor(this.context, itemcolor));
					}
					if (!active) iconEnabled = R.drawable.icn_housouchu_g_m;
					((ImageView)sub.findViewById(R.id.menu_icon_tuner)).setImageDrawable(ContextCompat.getDrawable(context, iconEnabled));
					// The recordings text gets the enabled grey only when active and the offline
					// field are both true.
					itemcolor = active ? color : disableColor;
					if (active && offline) {
						((TextView)sub.findViewById(R.id.menu_text_rec)).setTextColor(ContextCompat.getColor(context, itemcolor));
					} else {
						((TextView)sub.findViewById(R.id.menu_text_rec)).setTextColor(ContextCompat.getColor(this.context, itemcolor));
					}
					iconEnabled = R.drawable.icn_rec_list_m;
					int iconDisabled = R.drawable.icn_rec_list_g_m;
					if (!active) iconEnabled = iconDisabled;
					((ImageView)sub.findViewById(R.id.menu_icon_rec)).setImageDrawable(ContextCompat.getDrawable(context, iconEnabled));
					// The export-list text depends only on the offline field, not on active.
					itemcolor = offline ? color : disableColor;
					if (offline) {
	    	            ((TextView)sub.findViewById(R.id.menu_text_exportlist)).setTextColor(ContextCompat.getColor(this.context, itemcolor));
					} else {
	    	            ((TextView)sub.findViewById(R.id.menu_text_exportlist)).setTextColor(ContextCompat.getColor(this.context, itemcolor));
					}
	    	        int exportcolor = offline ? enableColor : disableColor;
	    	        ((TextView)sub.findViewById(R.id.menu_text_exportlist)).setTextColor(ContextCompat.getColor(this.context, exportcolor));
					// 受信チャンネル録画一覧
					itemcolor = active ? color : disableColor;
					if (active && offline) {
						((TextView)sub.findViewById(R.id.menu_text_channel)).setTextColor(ContextCompat.getColor(context, itemcolor));
					} else {
		    	        ((TextView)sub.findViewById(R.id.menu_text_channel)).setTextColor(ContextCompat.getColor(this.context, itemcolor));
					}
					iconEnabled = R.drawable.icn_ch_rec_list_m;
					iconDisabled = R.drawable.icn_ch_rec_list_g_m;
					if (!active) iconEnabled = iconDisabled;
					((ImageView)sub.findViewById(R.id.menu_icon_channel)).setImageDrawable(ContextCompat.getDrawable(context, iconEnabled));
					// おまかせシリーズ一覧
					itemcolor = active ? color : disableColor;
					if (active && offline) {
	    	            ((TextView)sub.findViewById(R.id.menu_text_dramaseries)).setTextColor(ContextCompat.getColor(this.context, itemcolor));
					} else {
	    	            ((TextView)sub.findViewById(R.id.menu_text_dramaseries)).setTextColor(ContextCompat.getColor(this.context, itemcolor));
					}
					iconEnabled = R.drawable.icn_otorioki_m;
					iconDisabled = R.drawable.icn_otorioki_g_m;
					if (!active) iconEnabled = iconDisabled;
					((ImageView)sub.findViewById(R.id.menu_icon_dramaseries)).setImageDrawable(ContextCompat.getDrawable(context, iconEnabled));
					// 音楽リモコン
					itemcolor = active ? color : disableColor;
					if (active && offline) {
	    	            ((TextView)sub.findViewById(R.id.menu_text_music)).setTextColor(ContextCompat.getColor(this.context, itemcolor));
					} else {
	    	            ((TextView)sub.findViewById(R.id.menu_text_music)).setTextColor(ContextCompat.getColor(this.context, itemcolor));
					}
					iconEnabled = R.drawable.icn_diga_music_m;
					iconDisabled = R.drawable.icn_diga_music_g_m;
					if (!active) iconEnabled = iconDisabled;
					((ImageView)sub.findViewById(R.id.menu_icon_music)).setImageDrawable(ContextCompat.getDrawable(context, iconEnabled));
					// The expanded state of each device is kept per deviceId in the application,
					// and onClick writes it through setDeviceId16Opened.
					boolean flag = ((MOJApplication)context.getApplicationContext()).isDeviceId16Opened(deviceId);
					// A device body starts collapsed in the layout and is reopened here if the
					// application recorded it as open.
					if (flag) {
						showSectionInstant(sub.findViewById(R.id.menu_devitem), (ImageView)sub.findViewById(R.id.menu_icon_indicator));
					}
				} else {
					// A device that is not valid gets a header tagged "invalid" with no ValueTag,
					// so onClick routes it through its own branch. The password-invalid icon
					// shows, while the expired icon and indicator are hidden, so the body is never
					// offered.
					View menu = sub.findViewById(R.id.menu_device);
					menu.setTag(UIntTag, "invalid");
					menu.setTag(DeviceIdTag, deviceId);
					menu.setOnClickListener(this);
					
					sub.findViewById(R.id.menu_icon_pwinvaild).setVisibility(View.VISIBLE);
					sub.findViewById(R.id.menu_icon_expired).setVisibility(View.GONE);
					sub.findViewById(R.id.menu_icon_indicator).setVisibility(View.GONE);
				}
				
				((ViewGroup)row).addView(sub);
			}
		}
		return row;
	}

	/**
	 * Builds the device-section header once and caches it. Later calls only reset the open state
	 * and the warning icon on the cached view.
	 */
	private View buildDeviceListCell() {
		View row = deviceListCell;
		if (row == null) {
			row = inflater.inflate(R.layout.menu_devicelist_cell, null);
			deviceListCell = row;
			View menu = row.findViewById(R.id.menu_devlist);
			menu.setTag(UIntTag, "kikibetsu");
			row.setTag(ValueTag, Boolean.TRUE);
			menu.setOnClickListener(this);
			if (deviceListGroup == null) {
				// The group is built here only if applyConfig hasn't built it yet. Because later
				// rebuilds reuse the same view, this addView happens once.
				deviceListGroup = buildDeviceList();
			}

			((FrameLayout)row.findViewById(R.id.menu_devlistitem)).addView(deviceListGroup);
		} else {
			// After a device-list rebuild the section is collapsed first. The check below then
			// reopens it if the application recorded it as open.
			if (needsRebuild) {
				hideSectionInstant(row.findViewById(R.id.menu_devlistitem), (ImageView)row.findViewById(R.id.menu_icon_indicator));
			}
		}

		boolean flash = ((MOJApplication)context.getApplicationContext()).isDeviceMenuOpened();
		if (flash) {
			showSectionInstant(row.findViewById(R.id.menu_devlistitem), (ImageView)row.findViewById(R.id.menu_icon_indicator));
		}
		
		// The password-invalid icon on the header shows when any device is not valid. The loop
		// stops at the first invalid one, and no devices leaves it hidden.
		boolean valid = true;
		if (devices != null) {
			for (int i = 0; i < devices.size(); i++) {
				valid = devices.get(i).isValid();
				if (!valid) break;
			}
		}
		row.findViewById(R.id.menu_icon_pwinvaild).setVisibility(valid?View.GONE:View.VISIBLE);

		return row;
	}

	/**
	 * Inflates a fresh help section each time. The header toggles the help body, and each of the
	 * four entries carries an action tag with a TRUE flag.
	 */
	private View buildHelpCell() {
		View row = inflater.inflate(R.layout.menu_helpmenu_cell, null);
		
		int tcolor = R.color.menu_gray;
		// The entry texts use the dimmed grey while the menu is inactive.
		if (active) {
		} else {
			tcolor = R.color.menu_gray_down;
		}
		boolean flag = ((MOJApplication)context.getApplicationContext()).isHelpOpened();
		View menu = row.findViewById(R.id.menu_help);
		menu.setTag(UIntTag, "helpmenu");
		menu.setTag(ValueTag, Boolean.TRUE);
		menu.setOnClickListener(this);
		menu = row.findViewById(R.id.menu_eula);
		menu.setTag(UIntTag, "eula");
		menu.setTag(ValueTag, Boolean.TRUE);
		menu.setOnClickListener(this);
		((TextView)row.findViewById(R.id.menu_text_eula)).setTextColor(ContextCompat.getColor(context, tcolor));

		// p2p check
		menu = row.findViewById(R.id.menu_p2pcheck);
		menu.setTag(UIntTag, "p2p_check");
		menu.setTag(ValueTag, Boolean.TRUE);
		menu.setOnClickListener(this);
		
		((TextView)row.findViewById(R.id.menu_text_p2pcheck)).setTextColor(ContextCompat.getColor(context, tcolor));
		
		menu = row.findViewById(R.id.menu_information);
		menu.setTag(UIntTag, "information");
		menu.setTag(ValueTag, Boolean.TRUE);
		menu.setOnClickListener(this);
		
		((TextView)row.findViewById(R.id.menu_text_information)).setTextColor(ContextCompat.getColor(context, tcolor));
		
		menu = row.findViewById(R.id.menu_manual);
		menu.setTag(UIntTag, "manual");
		menu.setTag(ValueTag, Boolean.TRUE);
		menu.setOnClickListener(this);
		((TextView)row.findViewById(R.id.menu_text_manual)).setTextColor(ContextCompat.getColor(context, tcolor));

		// Reopens the help body if the application recorded it as open.
		if (flag) {
			showSectionInstant(row.findViewById(R.id.menu_helpitem), (ImageView)row.findViewById(R.id.menu_icon_indicator));
		}
		
		return row;
	}
	
	/**
	 * Builds a titled entry, the notice row or the blank filler row, and prevDevices adds a 10 dp
	 * top margin. The text colour is chosen in two ways. When active, it is enabled if the offline
	 * field or availableOffline is true. When inactive, it is enabled only if needsNetwork is also
	 * true. For example, an inactive device-registration entry, which has needsNetwork false, is
	 * always dimmed.
	 */
	private View buildMenuCell(MenuItem item, boolean prevDevices) {
		View row = null;
		int tcolor = R.color.menu_gray_down;
		if (active) {
			tcolor = (offline || item.getAvailableOffline()) ? R.color.menu_gray : R.color.menu_gray_down;
		} else {
			tcolor = (item.getNeedsNetwork() && (offline || item.getAvailableOffline())) ? R.color.menu_gray : R.color.menu_gray_down;
		}
		if (!item.getTitle().isEmpty()) {
			row = inflater.inflate(R.layout.menu_list_cell, null);
			if (prevDevices) {
				MarginLayoutParams params = (LinearLayout.LayoutParams)(((LinearLayout)row.findViewById(R.id.menu_frame)).getLayoutParams());
				float dpi = context.getResources().getDisplayMetrics().density;
				// The margin is converted by screen density, so at a density of 3.0 it becomes 30
				// px.
				params.setMargins(params.leftMargin, (int)(dpi * 10), params.rightMargin, params.bottomMargin);
			}
			View view = row.findViewById(R.id.menu_icon_pairing);
			
			TextView tv = ((TextView)row.findViewById(R.id.menu_text_title));
			// The device-registration entry shows its own title when the offline field is true,
			// and the device-detail string otherwise.
			if (item.getTitle().equals(context.getString(R.string.menu_devregist))) {
				if (offline) {
	    	        tv.setText(item.getTitle());
				} else {
	    	        tv.setText(context.getString(R.string.device_detail));
				}
				// The pairing badge shows only when active and at least one device has a recent
				// pair value. A null value leaves pairNear unchanged, and the loop stops at the
				// first recent device.
				boolean pairNear = false;
				if (active) {
					for (int i = 0; devices != null && i < devices.size(); i++) {
						String deviceId = devices.get(i).getDeviceId();
						String value = ((MOJApplication)context.getApplicationContext()).getPairValue(deviceId);
						if (value != null)
							pairNear = isRecent(value);
						if (pairNear) break;
					}
				}
				view = row.findViewById(R.id.menu_icon_pairing);
				if (pairNear) {
					view.setVisibility(View.VISIBLE);
				}
				else {
					view.setVisibility(View.GONE);
				}
			} else {
    	        tv.setText(item.getTitle());
    	        view.setVisibility(View.GONE);
			}


			tv.setVisibility(View.VISIBLE);
			tv.setTextColor(ContextCompat.getColor(context, tcolor));

			ImageView iv = (ImageView)row.findViewById(R.id.menu_icon_image);
			// An icon id of 0 leaves the layout's own image in place.
			if (item.getActiveIcon() != 0) {
				int icon = active ? item.getActiveIcon() : item.getInactiveIcon();
				iv.setImageDrawable(ContextCompat.getDrawable(context, icon));
			}

			iv.setVisibility(View.VISIBLE);
			
			String tag = tagMap.get(item.getTitle());
			if (tag != null) {
				row.setTag(UIntTag, tag);
				// The flag stored here is availableOffline, which onClick combines with the
				// offline field.
				row.setTag(ValueTag, Boolean.valueOf(item.getAvailableOffline()));
				row.setOnClickListener(this);
			}
			if (item.getTitle().equals(context.getString(R.string.menu_help)) ||
					item.getTitle().equals(context.getString(R.string.menu_devregist)) ||
					item.getTitle().equals(context.getString(R.string.menu_devlist))) {
				
				Drawable [] bg = new Drawable [1];
				bg[0] = ContextCompat.getDrawable(context, R.drawable.menu_blue_divider);
				Drawable layers = new LayerDrawable(bg);
				row.setBackground(layers);
			}
		} else {
			// An untitled entry is either the notice or the filler, which uses a separate dummy
			// layout.
			OnClickListener listener = null;
			if ((item.getKind() == MenuItem.kindNotice)) {
				row = inflater.inflate(R.layout.menu_list_cell, null);
				// The notice row appears only when a link is set and the menu is active. It shows
				// as bold 17 dp blue text, up to two lines, underlined across the whole title.
				if (noticeLink != null && active) {
					MarginLayoutParams params = (LinearLayout.LayoutParams)(((LinearLayout)row.findViewById(R.id.menu_frame)).getLayoutParams());
					float dpi = context.getResources().getDisplayMetrics().density;
					params.setMargins(params.leftMargin, (int)(dpi * 10), params.rightMargin, params.bottomMargin);
					row.findViewById(R.id.menu_icon_image).setVisibility(View.GONE);
					row.findViewById(R.id.menu_icon_indicator).setVisibility(View.GONE);
					TextView tv = ((TextView)row.findViewById(R.id.menu_text_title));
					tv.setTextColor(ContextCompat.getColor(context, R.color.menu_blue1));
					tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
					tv.setTypeface(Typeface.DEFAULT_BOLD);
					tv.setSingleLine(false);
					tv.setMaxLines(2);
					Spannable spannable = Factory.getInstance().newSpannable(noticeTitle);
					UnderlineSpan underline = new UnderlineSpan();
					spannable.setSpan(underline, 0, noticeTitle.length(), spannable.getSpanFlags(underline));
					tv.setText(spannable, TextView.BufferType.SPANNABLE);
					row.setVisibility(View.VISIBLE);
					listener = new OnClickListener() {
						@Override
						public void onClick(View view) {
							// The link is read again at click time because applyConfig may clear
							// it after the row is built.
							if (SideMenuAdapter.this.noticeLink != null) {
								openLink(SideMenuAdapter.this.noticeLink);
							}
						}
					};
				} else {
					// The hidden notice returns early with no listener, collapsed to GONE.
					row.findViewById(R.id.menu_icon_image).setVisibility(View.GONE);
					row.findViewById(R.id.menu_text_title).setVisibility(View.GONE);
					row.findViewById(R.id.menu_icon_indicator).setVisibility(View.GONE);
					row.setVisibility(View.GONE);
					return row;
				}
			} else {
				row = inflater.inflate(R.layout.menu_list_cell_dummy, null);
				row.setVisibility(View.VISIBLE);
				// The filler row gets a listener that does nothing.
				listener = new OnClickListener() {
					@Override
					public void onClick(View view) {
					}
				};
			}
			row.setOnClickListener(listener);
		}
		return row;
	}
	
	// Adapterメソッドオーバーライド
	@Override
	public int getCount() {
		// Before init there are no items, so the list is empty.
		return (items != null) ? (items.size()) : 0;
	}
	@Override
	public Object getItem(int position) {
		return (items != null) ? (items.get(position)) : null;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View row, ViewGroup parent) {
		View cell = null;
		if (items != null) {
			if (row == null) {
				MenuItem item = (MenuItem)getItem(position);
				int kind = item.getKind();
				if (kind == MenuItem.kindItem) {
					// Position 1 is the first entry after the notice. It gets the top margin only
					// while the notice is hidden.
					boolean prev = position == 1;	// top margin when the notice is hidden
					if (noticeLink != null && active) prev = false;
					row = buildMenuCell(item, prev);
				} else if (kind == MenuItem.kindDevices) {
					row = buildDeviceListCell();
				} else if (kind == MenuItem.kindHelp) {
					row = buildHelpCell();
				} else if (kind == MenuItem.kindNotice) {
					row = buildMenuCell(item, true);
				}
			} else {
				Object tag = row.getTag();
				if (tag == null || position != ((Integer)(tag)).intValue()) {
					MenuItem item = (MenuItem)getItem(position);
					int kind = item.getKind();
					if (kind == MenuItem.kindItem) {
						boolean prev = position == 1;	// top margin when the notice is hidden
						if (noticeLink != null && active) prev = false;
						row = buildMenuCell(item, prev);
					} else if (kind == MenuItem.kindDevices) {
						row = buildDeviceListCell();
					} else if (kind == MenuItem.kindHelp) {
						row = buildHelpCell();
					} else if (kind == MenuItem.kindNotice) {
						row = buildMenuCell(item, true);
					}
				} else {
					MenuItem item = (MenuItem)getItem(position);
					int kind = item.getKind();
					// Repeats the colour, icon, title and pairing-badge rules of buildMenuCell on
					// the existing row. Untitled rows are left as they are.
					if (kind == MenuItem.kindItem) {
						if (!item.getTitle().isEmpty()) {
							int tcolor = R.color.menu_gray_down;
							if (active) {
								tcolor = (offline || item.getAvailableOffline()) ? R.color.menu_gray : R.color.menu_gray_down;
							} else {
								tcolor = (item.getNeedsNetwork() && (offline || item.getAvailableOffline())) ? R.color.menu_gray : R.color.menu_gray_down;
							}
							int icon = active ? item.getActiveIcon() : item.getInactiveIcon();
							((ImageView)row.findViewById(R.id.menu_icon_image)).setImageDrawable(ContextCompat.getDrawable(context, icon));
							((TextView)row.findViewById(R.id.menu_text_title)).setTextColor(ContextCompat.getColor(context, tcolor));

							if (item.getTitle().equals(context.getString(R.string.menu_devregist))) {
								if (offline) {
									((TextView)row.findViewById(R.id.menu_text_title)).setText(item.getTitle());
								} else {
									((TextView)row.findViewById(R.id.menu_text_title)).setText(context.getString(R.string.device_detail));
								}
								boolean pairNear = false;
								if (active) {
									for (int i = 0; devices != null && i < devices.size(); i++) {
										String deviceId = devices.get(i).getDeviceId();
										String value = ((MOJApplication)context.getApplicationContext()).getPairValue(deviceId);
										if (value != null)
											pairNear = isRecent(value);
										if (pairNear) break;
									}
								}
								if (pairNear) {
									((View)row.findViewById(R.id.menu_icon_pairing)).setVisibility(View.VISIBLE);
								}
								else {
									((View)row.findViewById(R.id.menu_icon_pairing)).setVisibility(View.GONE);
								}
							} else {
								((View)row.findViewById(R.id.menu_icon_pairing)).setVisibility(View.GONE);
							}
						}
					} else if (kind == MenuItem.kindDevices) {
						// A device list rebuilt by applyConfig is applied here, and this is the
						// only place that clears the flag.
						if (needsRebuild) {
							row = buildDeviceListCell();
							needsRebuild = false;
						} else {
							try {
								// Otherwise only the device names are refreshed, with child i of
								// the group taken as device i. Any exception, such as a name
								// lookup failure or fewer cells than devices, is swallowed. A
								// failed lookup leaves the name empty, so the placeholder is
								// shown.
								for (int i = 0; devices != null && i < devices.size(); i++) {
									String deviceId = devices.get(i).getDeviceId();
									String deviceName = "";
									try {
										deviceName = ((MOJApplication)this.context.getApplicationContext()).findItemById(deviceId).session.getFriendlyName();
									} catch (Exception e) {
									}
		                            devices.get(i).setDisplayName(deviceName);
									
									TextView tv = (TextView)(((View)(((LinearLayout)deviceListGroup).getChildAt(i))).findViewById(R.id.menu_device)).findViewById(R.id.menu_text_device);
									if (deviceName.isEmpty()) {
										deviceName = context.getString(R.string.not_registered_device);
									}
									tv.setText(deviceName);
	                            }
							} catch (Exception e) {
	                        }
						}
					} else if (kind == MenuItem.kindHelp) {
						// The help texts are dimmed when inactive and use the normal grey when
						// active.
						int color = R.color.menu_gray_down;
						if (active) {
							color = R.color.menu_gray;
						} else {
						}
						((TextView)row.findViewById(R.id.menu_text_eula)).setTextColor(ContextCompat.getColor(context, color));
						
						// p2p check
						((TextView)row.findViewById(R.id.menu_text_p2pcheck)).setTextColor(ContextCompat.getColor(context, color));

						((TextView)row.findViewById(R.id.menu_text_information)).setTextColor(ContextCompat.getColor(context, color));

						((TextView)row.findViewById(R.id.menu_text_manual)).setTextColor(ContextCompat.getColor(context, color));
					} else if (kind == MenuItem.kindNotice) {
						// The notice row is always rebuilt so that a changed title or link takes
						// effect.
						row = buildMenuCell(item, true);
					}
				}
			}
			row.setTag(position);
			cell = row;
		}
		
		return cell;
	}
	
	/**
	 * Stores the context and drawer and rebuilds the ordered entries and the title-to-tag map.
	 * Titles come from localized strings, so the map's lookups work against the current locale.
	 */
	public void init(Context context, DrawerLayout drawer) {
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
		// メニューアイテムのリスト(順番依存)を生成
		items = new ArrayList<MenuItem>();
		// Position 0 is the notice, which is shown only when applyConfig finds a title and link.
		items.add(new MenuItem("", 0, 0, MenuItem.kindNotice, false, true));
		items.add(new MenuItem(this.context.getString((R.string.menu_search)), R.drawable.icn_marugoto_m, R.drawable.icn_marugoto_g_m, false, false));
		items.add(new MenuItem(this.context.getString(R.string.menu_recommend), R.drawable.icn_osusume_m, R.drawable.icn_osusume_g_m, false, false));
		items.add(new MenuItem(this.context.getString(R.string.menu_epg), R.drawable.icn_epg_m, R.drawable.icn_epg_g_m, false, false));
		items.add(new MenuItem(this.context.getString(R.string.menu_reserve), R.drawable.icn_rsv_list_m, R.drawable.icn_rsv_list_g_m, false, false));
		// The watch-later and export entries are the only plain items with needsNetwork true. This
		// lets them keep the enabled colour while inactive if the offline field is true.
		items.add(new MenuItem(this.context.getString(R.string.menu_watchlater), R.drawable.icn_may_playlist_m, R.drawable.icn_may_playlist_m, true, false));
		items.add(new MenuItem(this.context.getString(R.string.menu_exportcotentlist), R.drawable.icn_mochidashi_bangumi_m, R.drawable.icn_mochidashi_bangumi_m, true, false));
		// The device section is built by buildDeviceListCell, so it never uses the tag map.
		items.add(new MenuItem(this.context.getString(R.string.menu_devlist), R.drawable.icn_kikibetu_menu_m, R.drawable.icn_kikibetu_menu_m, MenuItem.kindDevices, true, true));
		items.add(new MenuItem(this.context.getString(R.string.menu_devregist), R.drawable.icn_kiki_setting_m, R.drawable.icn_kiki_setting_g_m, false, true));
		items.add(new MenuItem(this.context.getString(R.string.menu_appsetting), R.drawable.icn_account_setting_m, R.drawable.icn_account_setting_g_m, false, true));
		items.add(new MenuItem(this.context.getString(R.string.menu_help), R.drawable.icn_help_m, R.drawable.icn_help_m, MenuItem.kindHelp, true, true));
		// The trailing untitled item becomes the dummy filler row.
		items.add(new MenuItem("", 0, 0, false, false));
		
		// Some keys, such as the per-device sub-entries, are not titles of top-level items. Only
		// titles that pass through buildMenuCell are looked up here.
		tagMap = new HashMap<String, String>();
		tagMap.put(this.context.getString(R.string.menu_news), "news");
		tagMap.put(this.context.getString(R.string.menu_search), "search");
		tagMap.put(this.context.getString(R.string.menu_recommend), "recommend");
		tagMap.put(this.context.getString(R.string.menu_epg), "epg");
		tagMap.put(this.context.getString(R.string.menu_reserve), "reserve_list");
		tagMap.put(this.context.getString(R.string.menu_watchlater), "watch_later_list");
		tagMap.put(this.context.getString(R.string.menu_exportcotentlist), "all_export_content_list");
		tagMap.put(this.context.getString(R.string.menu_tuner), "dev_menu_tuner_list");
		tagMap.put(this.context.getString(R.string.menu_recordlist), "dev_menu_rec_list");
		tagMap.put(this.context.getString(R.string.menu_channelreclist), "dev_menu_channel_rec_list");
		tagMap.put(this.context.getString(R.string.menu_drama_series), "dev_menu_drama_series");
		tagMap.put(this.context.getString(R.string.menu_exportlist), "dev_menu_export_content_list");
		tagMap.put(this.context.getString(R.string.menu_music_remocon), "dev_menu_music_control");
		tagMap.put(this.context.getString(R.string.menu_devregist), "dev_regist");
		tagMap.put(this.context.getString(R.string.menu_appsetting), "setting");
		tagMap.put(this.context.getString(R.string.menu_eula), "eula");
		tagMap.put(this.context.getString(R.string.menu_p2pcheck), "p2p_check");
		tagMap.put(this.context.getString(R.string.menu_manual), "manual");
		tagMap.put(this.context.getString(R.string.menu_information), "information");
		this.drawer = drawer;
	}

	/**
	 * Forwards the action tag, device id, current active state and computed flag to the
	 * application's menu bridge.
	 */
	private void sendMenuAction(String tag, String deviceId, boolean offline) {
		((MOJApplication)context.getApplicationContext()).getMenuBridge().onItemSelected(tag, deviceId, active, offline);
	}
	
	/**
	 * Non-device entries are sent with an empty device id.
	 */
	private void sendMenuTag(String tag, boolean offline) {
		sendMenuAction(tag, "", offline);
	}
	
	private void openLink(String link) {
		((MOJApplication)context.getApplicationContext()).getMenuBridge().sendResult(link);
	}
	
	// OnClickListener
	@Override
	public void onClick(View view) {
		// Views without an action tag, such as the notice and the filler rows, have their own
		// listeners and are ignored here.
		String tag = (String)view.getTag(UIntTag);
		if (tag != null) {
			// Each toggle finds its body through the header's parent, as header and body are
			// siblings. It decides the direction from GONE and saves the new state so rebuilt rows
			// can restore it.
			if (tag.equals("deviceId16")) {
				String deviceId = (String)view.getTag(DeviceIdTag);
				View body = ((View)view.getParent()).findViewById(R.id.menu_devitem);
				ImageView icn = (ImageView)view.findViewById(R.id.menu_icon_indicator);
				if (body.getVisibility() == View.GONE) {
					showSection(body, icn);
					((MOJApplication)context.getApplicationContext()).setDeviceId16Opened(deviceId, true);
				}
				else {
					hideSection(body, icn);
					((MOJApplication)context.getApplicationContext()).setDeviceId16Opened(deviceId, false);
				}
			} else if (tag.equals("helpmenu")) {
				View body = ((View)view.getParent()).findViewById(R.id.menu_helpitem);
				ImageView icn = (ImageView)view.findViewById(R.id.menu_icon_indicator);
				if (body.getVisibility() == View.GONE) {
					showSection(body, icn);
					((MOJApplication)context.getApplicationContext()).setHelpOpened(true);
				}
				else {
					hideSection(body, icn);
					((MOJApplication)context.getApplicationContext()).setHelpOpened(false);
				}
			} else if (tag.equals("kikibetsu")) {
				View body = ((View)(view.getParent())).findViewById(R.id.menu_devlistitem);
				ImageView icn = (ImageView)view.findViewById(R.id.menu_icon_indicator);
				if (body.getVisibility() == View.GONE) {
					showSection(body, icn);
					((MOJApplication)context.getApplicationContext()).setDeviceMenuOpened(true);
				} else {
					hideSection(body, icn);
					((MOJApplication)context.getApplicationContext()).setDeviceMenuOpened(false);
				}
			} else if (tag.equals("invalid")) {
				// An invalid device sends its action with the flag false and leaves the drawer
				// open.
				String deviceId = (String)view.getTag(DeviceIdTag);
				if (deviceId != null) sendMenuAction(tag, deviceId, false);
			} else {
				String deviceId = (String)view.getTag(DeviceIdTag);
				// The unboxing needs a ValueTag. Every view tagged for a forwarded action sets
				// one.
				boolean isLocal = (Boolean)view.getTag(ValueTag);
				// For example, with the offline field false, an entry flagged FALSE sends true,
				// while any entry flagged TRUE sends false.
				boolean offline = !(this.offline || isLocal);
				if (deviceId != null) {
					sendMenuAction(tag, deviceId, offline);
				} else {
					sendMenuTag(tag, offline);
				}
				// The drawer closes after every forwarded action, but not after a toggle.
				drawer.closeDrawers();
			}
		}
	}
	
	// public methods
	public void setOnline(boolean online) {
		// The field changes only when offline equals online. For example, offline true with online
		// true flips it to false, so the cached config is dropped.
		if (offline == online) config = null;
		offline = !online;
	}
	
	public void setMenuActive(boolean active) {
		// The cached config is dropped only when the value really changes.
		if (this.active != active) config = null;
		this.active = active;
    }
	
	public void applyConfig(ConnectionState config) {
		// When there is no cached config, the key stays empty, so the device list is rebuilt
		// unless the new devConfigList is itself empty.
		String key = "";
		if (this.config == null) {
			this.config = config;
		} else if (this.config.toString().equals(config.toString())) {
			return;
		} else {
			// The previous devConfigList is kept so the device list is rebuilt only when it
			// changes.
			key = this.config.getValue("devConfigList");
			this.config = config;
		}
		
		try {
			// A missing or malformed notice item, or any parsing exception, clears both notice
			// fields.
			ConnectionState notice = new ConnectionState(this.config.getValue("noticeItem"));
			String title = notice.getValue("title");
			String link = notice.getValue("linkUrl");
			if (title != null && title.isEmpty() == false && link != null && link.isEmpty() == false) {
				noticeTitle = title;
				noticeLink = link;
			} else {
				noticeTitle = null;
				noticeLink = null;
			}
		} catch (Exception e) {
			noticeTitle = null;
			noticeLink = null;
		}
		
		// devConfigList が変わった場合のみ機器一覧を作り直す
		if (!key.equals(this.config.getValue("devConfigList"))) {
			// Device ids are matched to the saved history case-insensitively. The first match
			// supplies the display name and records the pair in the application object.
			devices = DeviceListParser.parse(config);
			List<DeviceRecord> history = HistoryStore.loadHistory(context);
			for (int j = 0; j < devices.size(); j++) {
				String deviceId = devices.get(j).getDeviceId();
				boolean expired = devices.get(j).isExpired();
				for (int i = 0; i < history.size(); i++) {
					if (deviceId.equalsIgnoreCase(((DeviceRecord)(history.get(i))).session.getDeviceId())) {
						String deviceName = ((DeviceRecord)(history.get(i))).session.getFriendlyName();
						devices.get(j).setDisplayName(deviceName);
						((MOJApplication)(context.getApplicationContext())).putPair(deviceName, deviceId, expired);
						break;
					}
				}
			}
			// This refills the same group view in place. needsRebuild then makes getView re-run
			// the device header logic.
			deviceListGroup = buildDeviceList();
			needsRebuild = true;
		}
	}

	/**
	 * In no-login mode the menu is built as offline: only the entries available offline work.
	 */
	public void setNoLoginMode(boolean noLogin) {
		// Goes through setOnline, so entering or leaving no-login mode also drops the cached
		// config.
		setOnline(!noLogin);
	}

	public void setConfig(ConnectionState config) {
		// Delegates directly to applyConfig.
		applyConfig(config);
	}

}
