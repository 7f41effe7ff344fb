package com.zennolor.avc.diga.main.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.moj.R;

import app.parse.ConnectionState;
import app.ui.fragment.AdvancedSettingFragment;
import app.ui.fragment.BackgroundPlaySettingFragment;
import app.ui.fragment.DownloadSettingFragment;
import app.ui.fragment.PushSettingFragment;

/**
 * fragment class of settings
 */
public class SettingFragment extends Fragment implements View.OnClickListener, AccountSettingFragment.LogoutListener
{
	/**
	 * setting fragment interface as callback for operation completion
	 */
	public interface SettingListener
	{

		/**
		 * open new page by request of external
		 */
		void onOpen(ConnectionState item);

		/**
		 * notify this fragment should be closed
		 */
		void onClose();
	}

	private MOJApplication app;
	private String tag;
	private ConnectionState item;
	private SettingListener listener;

	/**
	 * default constructor
	 */
	public SettingFragment()
	{
		app = null;
		tag = null;
		item = null;
		listener = null;
	}

	/**
	 * launch sub fragment unless a sub menu fragment is already shown
	 * @param	fragment	fragment to launch
	 */
	private void showSubFragment(Fragment fragment)
	{
		// One sub page at a time: while any of these is shown in fragment_submenu, a further tap
		// is ignored.
		FragmentManager fm = getFragmentManager();

		// skip if a sub menu fragment is already shown
		Fragment next = fm.findFragmentById(R.id.fragment_submenu);

		if (next instanceof PushSettingFragment) return;
		if (next instanceof BackgroundPlaySettingFragment) return;
		if (next instanceof AdvancedSettingFragment) return;
		if (next instanceof DownloadSettingFragment) return;
		if (next instanceof AccountSettingFragment) return;

		// prepare change
		FragmentTransaction transaction = fm.beginTransaction();

		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.replace(R.id.fragment_submenu, fragment);
		// Kept on the back stack so that back closes the sub page and returns to this menu.
		transaction.addToBackStack(null);

		// do change and refresh
		transaction.commit();
		// Runs the transaction now, so a quick second tap already finds the new fragment and is
		// ignored.
		fm.executePendingTransactions();
	}

	/**
	 * called on logout from the account fragment; asks the listener to close
	 */
	@Override
	public void onLogout()
	{
		// The listener must be set; it is not checked for null.
		this.listener.onClose();
	}

	/**
	 * open connection state
	 */
	public void requestOpen()
	{
		this.listener.onOpen(this.item);
	}

	/**
	 * back key pressed while shown; closes this screen as requestOpen does
	 */
	public void handleBack()
	{
		this.requestOpen();
	}

	/**
	 * set tag name
	 * @param	tag		name to set
	 */
	public void setTag(String tag)
	{
		this.tag = tag;
	}

	/**
	 * set setting listener
	 * @param	listener	setting listener to set
	 */
	public void setListener(SettingListener listener)
	{
		this.listener = listener;
	}

	/**
	 * set connection state item
	 * @param	item		connection state item to set
	 */
	public void setItem(ConnectionState item)
	{
		this.item = item;
	}

	/**
	 * overridden function
	 * called when attached to activity
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}

	/**
	 * overridden function
	 * called when attached to context
	 */
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
	}

	/**
	 * overridden function
	 * action for user click event
	 * @param	v		view tapped
	 */
	@Override
	public void onClick(View v)
	{
		// Only the sub page cases reach showSubFragment. The menu and unknown ids return early.
		Fragment fragment = null;

		switch (v.getId())
		{
		case R.id.change_push_setting: //プッシュ通知 push_settings
			fragment = new PushSettingFragment();
			break;
		case R.id.background_play_setting: //番組再生の設定 play_settings
			fragment = new BackgroundPlaySettingFragment();
			break;
		case R.id.change_application_setting: //アプリケーション設定 app_setting
		{
			AdvancedSettingFragment sub = new AdvancedSettingFragment();

			fragment = sub;
			break;
		}
		case R.id.change_download_setting: //番組ダウンロードの設定 download_setting
		{
			DownloadSettingFragment sub = new DownloadSettingFragment();

			fragment = sub;
			break;
		}
		case R.id.layout_account: //アカウント管理
		{
			AccountSettingFragment sub = new AccountSettingFragment();

			// The account page reports logout back here, which asks the listener to close this
			// screen.
			sub.setLogoutListener(this);
			fragment = sub;
			break;
		}
		case R.id.setting_menu_img: //メニュー menu
		{
			MOJBrowserActivity activity = (MOJBrowserActivity) this.getActivity();

			if (activity != null)
			{
				activity.openSideMenu(this.item);
			}
			return;
		}
		default:
			return;
		}

		this.showSubFragment(fragment);
	}

	/**
	 * overridden function
	 * called when create new view
	 * @param	inflater				layout inflater
	 * @param	container				container of view
	 * @param	savedInstanceState		instance saved last
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// prepare main screen
		View view = inflater.inflate(R.layout.fragment_setting, container, false);

		// set orientation and regist event listener
		this.app = (MOJApplication) this.getActivity().getApplication();
		// Tablets follow the user's rotation; phones are fixed to portrait.
		if (this.app.isTablet()) this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		else this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		view.findViewById(R.id.layout_account).setOnClickListener(this);

		ImageView menuImg = (ImageView) view.findViewById(R.id.setting_menu_img);

		menuImg.setOnClickListener(this);

		// When offlineMode is true, the download and push rows are hidden and get no click
		// listener.
		final boolean offlineMode = ((MOJApplication) this.getActivity().getApplication()).isLoginType();
		TextView titleView = (TextView) view.findViewById(R.id.setting_title);

		titleView.setText(R.string.setting);

		RelativeLayout sub = (RelativeLayout) view.findViewById(R.id.change_download_setting);

		if (offlineMode)
		{
			sub.setVisibility(View.GONE);
		}
		else
		{
			sub.setVisibility(View.VISIBLE);
			sub.setOnClickListener(this);
		}

		sub = (RelativeLayout) view.findViewById(R.id.change_push_setting);
		if (offlineMode)
		{
			sub.setVisibility(View.GONE);
		}
		else
		{
			sub.setVisibility(View.VISIBLE);
			sub.setOnClickListener(this);
		}

		// The background play row is clickable only in single mode and hidden otherwise.
		if (((MOJApplication) this.getActivity().getApplication()).isSingleMode())
		{
			sub = (RelativeLayout) view.findViewById(R.id.background_play_setting);
			sub.setOnClickListener(this);
		}
		else
		{
			sub = (RelativeLayout) view.findViewById(R.id.background_play_setting);
			sub.setVisibility(View.GONE);
		}

		// In this case the download, push and background play rows are all hidden, so their group
		// is hidden too.
		if (offlineMode && (!((MOJApplication) this.getActivity().getApplication()).isSingleMode()))
		{
			LinearLayout layout = (LinearLayout) view.findViewById(R.id.setting);

			layout.setVisibility(View.GONE);
		}

		// The application settings row is always shown and clickable.
		sub = (RelativeLayout) view.findViewById(R.id.change_application_setting);
		sub.setOnClickListener(this);

		return view;
	}
}
