package com.zennolor.avc.diga.main.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.moj.R;

import app.parse.ConnectionState;

// eula fragment class
public class EulaFragment extends Fragment implements View.OnClickListener
{

	// listener notified on return
	public interface EulaListener
	{

		// user action return
		void onEulaReturn(ConnectionState state);
	}

	/**
	 * eulaInfo is passed back unchanged to the listener or activity. It stays null if setEulaInfo
	 * was never called.
	 */
	private ConnectionState eulaInfo = null;
	private EulaListener listener = null;

	// notify return action
	public void notifyReturn()
	{
		// setListener must have been called first; the listener is not checked for null.
		this.listener.onEulaReturn(this.eulaInfo);
	}

	// back key pressed while shown: returns as notifyReturn does
	public void handleBack()
	{
		this.notifyReturn();
	}

	// set listener
	// EulaListener		listener			return listener
	public void setListener(EulaListener listener)
	{
		this.listener = listener;
	}

	// set eula information
	// ConnectionState		item			eula information
	public void setEulaInfo(ConnectionState item)
	{
		this.eulaInfo = item;
	}

	// overridden function
	// called when activity created
	// Bundle		savedInstanceState			instance at storing
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	// overridden function
	// called when attached to activity
	// Activity		activity		current activity
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}

	// overridden function
	// called when attached to context
	// Context		context			context
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
	}

	// overridden function
	// called when click view
	// View		v			clicked view
	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.eula_return_back)
		{
			// The cast requires the host to be a MOJBrowserActivity. A detached fragment gets null
			// and does nothing.
			MOJBrowserActivity activity = (MOJBrowserActivity) this.getActivity();

			if (activity != null)
			{
				activity.openSideMenu(this.eulaInfo);
			}
		}
	}

	// overridden function
	// called when view is created
	// LayoutInflater		inflater			inflater of layout
	// ViewGroup			container			container object
	// Bundle				savedInstanceState	user data
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Tablets follow the user's rotation; phones are fixed to portrait.
		if (((MOJApplication) this.getActivity().getApplication()).isTablet()) this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		else this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		View view = inflater.inflate(R.layout.activity_eula, container, false);

		TextView eulaAgree = (TextView) view.findViewById(R.id.eula_agree);
		TextView eulaDisagree = (TextView) view.findViewById(R.id.eula_disagree);
		TextView eulaTitle = (TextView) view.findViewById(R.id.eula_title);

		// This screen reuses the EULA layout without its agree, disagree and title controls.
		eulaAgree.setVisibility(View.GONE);
		eulaDisagree.setVisibility(View.GONE);
		eulaTitle.setVisibility(View.GONE);

		ImageView returnButton = (ImageView) view.findViewById(R.id.eula_return_back);

		// The return button shows the menu icon and opens the side menu.
		returnButton.setImageResource(R.drawable.btn_menu);
		((TextView) view.findViewById(R.id.eula_return_label)).setText(R.string.label_menu);
		returnButton.setOnClickListener(this);
		
		return view;
	}

	// overridden function
	// called when fragment is started
	@Override
	public void onStart()
	{
		super.onStart();
	}

	// overridden function
	// called when fragment is stopped
	@Override
	public void onStop()
	{
		super.onStop();
	}
}
