/*
 * Shows the EPG display settings (text size, subchannel display, advertisement display) as check
 * marks where only one option per group is visible. Each tap writes the choice straight into the
 * MOJApplication object and then redraws that group's check marks from the stored value.
 * onCreateView takes a snapshot of all three values once the view is built. When the back button
 * or back key is pressed, applySettings closes the screen and compares the current values with
 * that snapshot. It then reports which of them differ to the registered listener.
 */
package com.zennolor.avc.diga.main.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.moj.R;

// epg setting fragment
public class EpgSettingFragment extends Fragment implements View.OnClickListener
{

	// setting change listener
	public interface SettingChangeListener
	{
		// call when change setting
		void onSettingsChanged(boolean fontChanged, boolean tutorialChanged, boolean advertisementChanged, boolean isAdvertisementOn);
	}

	/**
	 * Check images show the chosen option and the layouts are the tap targets; all are found and
	 * wired in onCreateView, so every update method needs the view to exist first.
	 */
	private ImageView backButton;
	private ImageView largeTextCheck;
	private ImageView mediumTextCheck;
	private ImageView smallTextCheck;
	private ImageView subchannelOnCheck;
	private ImageView subchannelOffCheck;
	private ImageView adOnCheck;
	private ImageView adOffCheck;
	private LinearLayout largeTextLayout;
	private LinearLayout mediumTextLayout;
	private LinearLayout smallTextLayout;
	private LinearLayout subchannelOnLayout;
	private LinearLayout subchannelOffLayout;
	private LinearLayout adOnLayout;
	private LinearLayout adOffLayout;

	/**
	 * Values captured at the end of onCreateView; applySettings compares against these, not
	 * against the number of taps, so choosing an option and then switching back counts as no
	 * change.
	 */
	private String initialTextSize;
	private boolean initialSubchannelOn;
	private boolean initialAdOn;
	/**
	 * Without a listener, applySettings does nothing at all, not even closing the screen.
	 */
	SettingChangeListener listener = null;

	// update ads information
	private void updateAdViews()
	{
		// Reads the stored flag rather than a local field, so the check marks always follow what
		// the application object holds.
		if (((MOJApplication) this.getActivity().getApplication()).isAdDisplayEnabled())
		{
			this.adOnCheck.setVisibility(View.VISIBLE);
			this.adOffCheck.setVisibility(View.GONE);
		}
		else
		{
			this.adOnCheck.setVisibility(View.GONE);
			this.adOffCheck.setVisibility(View.VISIBLE);
		}
	}

	// update subchannel information
	private void updateSubchannelViews()
	{
		if (((MOJApplication) this.getActivity().getApplication()).isSubchannelDisplayEnabled())
		{
			this.subchannelOnCheck.setVisibility(View.VISIBLE);
			this.subchannelOffCheck.setVisibility(View.GONE);
		}
		else
		{
			this.subchannelOnCheck.setVisibility(View.GONE);
			this.subchannelOffCheck.setVisibility(View.VISIBLE);
		}
	}

	// update text size information
	private void updateTextSizeViews()
	{
		// Any value other than "LARGE" or "MEDIUM", including null or an unknown string, falls
		// through to the small check mark.
		String textSize = ((MOJApplication) this.getActivity().getApplicationContext()).getEpgTextSize();

		if ("LARGE".equals(textSize))
		{
			this.largeTextCheck.setVisibility(View.VISIBLE);
			this.mediumTextCheck.setVisibility(View.GONE);
			this.smallTextCheck.setVisibility(View.GONE);
		}
		else if ("MEDIUM".equals(textSize))
		{
			this.largeTextCheck.setVisibility(View.GONE);
			this.mediumTextCheck.setVisibility(View.VISIBLE);
			this.smallTextCheck.setVisibility(View.GONE);
		}
		else
		{
			this.largeTextCheck.setVisibility(View.GONE);
			this.mediumTextCheck.setVisibility(View.GONE);
			this.smallTextCheck.setVisibility(View.VISIBLE);
		}
	}

	// close this screen and report which settings changed
	public void applySettings()
	{
		if (this.listener != null)
		{
			// The back stack is popped before the comparison; the values are still read from the
			// application object, so popping does not affect them.
			this.getFragmentManager().popBackStack();

			String textSize = ((MOJApplication) this.getActivity().getApplicationContext()).getEpgTextSize();
			boolean subchannelOn = ((MOJApplication) this.getActivity().getApplicationContext()).isSubchannelDisplayEnabled();
			boolean adOn = ((MOJApplication) this.getActivity().getApplicationContext()).isAdDisplayEnabled();
			// TextUtils.equals treats two nulls as equal, so a null size before and after gives
			// false; for example, "MEDIUM" captured and "LARGE" now gives true.
			boolean textEdited = !TextUtils.equals(textSize, this.initialTextSize);
			boolean subchannelEdited = subchannelOn != this.initialSubchannelOn;
			boolean adEdited = adOn != this.initialAdOn;

			// Arguments are positional: the second one carries the subchannel change, whatever the
			// interface calls it, and the last one is the current advertisement state, not whether
			// it changed.
			this.listener.onSettingsChanged(textEdited, subchannelEdited, adEdited, adOn);
		}
	}

	// set listener
	// SettingChangeListener	listener	setting change listener
	public void setListener(SettingChangeListener listener)
	{
		this.listener = listener;
	}

	// action for click
	// View		v	click object
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			// The back image and the hardware back key both end in applySettings.
			case R.id.back_img: //返回 back
			{
				this.applySettings();
				break;
			}
			case R.id.large_text_layout: //サイズ文字 large_text
			{
				((MOJApplication) this.getActivity().getApplicationContext()).setEpgTextSize("LARGE");
				this.updateTextSizeViews();
				break;
			}
			case R.id.medium_text_layout: //サイズ文字 medium_text
			{
				((MOJApplication) this.getActivity().getApplicationContext()).setEpgTextSize("MEDIUM");
				this.updateTextSizeViews();
				break;
			}
			case R.id.small_text_layout: //サイズ文字 small_text
			{
				((MOJApplication) this.getActivity().getApplicationContext()).setEpgTextSize("SMALL");
				this.updateTextSizeViews();
				break;
			}
			case R.id.subchannel_setting_on_layout: //副チャンネル setting_on
			{
				((MOJApplication) this.getActivity().getApplication()).setSubchannelDisplay(true);
				this.updateSubchannelViews();
				break;
			}
			case R.id.subchannel_setting_off_layout: //副チャンネル setting_off
			{
				((MOJApplication) this.getActivity().getApplication()).setSubchannelDisplay(false);
				this.updateSubchannelViews();
				break;
			}
			case R.id.advertisement_setting_on_layout: //広告表示 setting_on
			{
				((MOJApplication) this.getActivity().getApplication()).setAdDisplay(true);
				this.updateAdViews();
				break;
			}
			case R.id.advertisement_setting_off_layout: //広告表示 setting_off
			{
				((MOJApplication) this.getActivity().getApplication()).setAdDisplay(false);
				this.updateAdViews();
				break;
			}
			default:
			{
				break;
			}
		}
	}

	// create view
	// LayoutInflater	inflater			layout inflater object
	// ViewGroup		container			view container
	// Bundle			savedInstanceState	user data
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflated with attachToRoot false, so the returned view is attached by the fragment
		// machinery.
		View view = inflater.inflate(R.layout.fragment_epg_setting, container, false);

		this.backButton = (ImageView) view.findViewById(R.id.back_img);
		backButton.setOnClickListener(this);
		this.largeTextCheck = (ImageView) view.findViewById(R.id.large_text_check);
		this.largeTextLayout = (LinearLayout) view.findViewById(R.id.large_text_layout);
		largeTextLayout.setOnClickListener(this);
		this.mediumTextCheck = (ImageView) view.findViewById(R.id.medium_text_check);
		this.mediumTextLayout = (LinearLayout) view.findViewById(R.id.medium_text_layout);
		mediumTextLayout.setOnClickListener(this);
		this.smallTextCheck = (ImageView) view.findViewById(R.id.small_text_check);
		this.smallTextLayout = (LinearLayout) view.findViewById(R.id.small_text_layout);
		smallTextLayout.setOnClickListener(this);
		this.subchannelOnCheck = (ImageView) view.findViewById(R.id.subchannel_setting_on_check);
		this.subchannelOffCheck = (ImageView) view.findViewById(R.id.subchannel_setting_off_check);
		this.subchannelOnLayout = (LinearLayout) view.findViewById(R.id.subchannel_setting_on_layout);
		subchannelOnLayout.setOnClickListener(this);
		this.subchannelOffLayout = (LinearLayout) view.findViewById(R.id.subchannel_setting_off_layout);
		subchannelOffLayout.setOnClickListener(this);
		this.adOnCheck = (ImageView) view.findViewById(R.id.advertisement_setting_on_check);
		this.adOffCheck = (ImageView) view.findViewById(R.id.advertisement_setting_off_check);
		this.adOnLayout = (LinearLayout) view.findViewById(R.id.advertisement_setting_on_layout);
		adOnLayout.setOnClickListener(this);
		this.adOffLayout = (LinearLayout) view.findViewById(R.id.advertisement_setting_off_layout);
		adOffLayout.setOnClickListener(this);

		// Check marks are set from the stored values before any tap can change them.
		this.updateTextSizeViews();
		this.updateSubchannelViews();
		this.updateAdViews();

		// The root view must be focusable and focused to receive key events; without this the back
		// key would not reach the listener below.
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only ACTION_DOWN is handled, so one press runs applySettings once and not again
				// on ACTION_UP; returning true consumes the key so the default back handling does
				// not also run.
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
					applySettings();
					return true;
				}
				return false;
			}
		});

		// Taken after the views are drawn; nothing changes the values in between, so the snapshot
		// matches what the user first sees.
		this.initialTextSize = ((MOJApplication) this.getActivity().getApplicationContext()).getEpgTextSize();
		this.initialSubchannelOn = ((MOJApplication) this.getActivity().getApplicationContext()).isSubchannelDisplayEnabled();
		this.initialAdOn = ((MOJApplication) this.getActivity().getApplicationContext()).isAdDisplayEnabled();
		return view;
	}
}
