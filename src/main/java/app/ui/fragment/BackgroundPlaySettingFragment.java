/*
 * Settings screen for background play: an on/off switch plus a duration of 10, 30 or 60 minutes or
 * none, all held on the MOJApplication object. onCreateView binds the rows to onClick and calls
 * refreshCheckStates, and every click stores its value and calls refreshCheckStates again, which
 * rebuilds the whole screen from the stored values. While background play is off, the duration
 * rows are greyed and disabled. Closing by the back image or Back key calls onSettingClosed on the
 * hosting MOJBrowserActivity before popping the back stack, so the host must be that activity.
 */
package app.ui.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.activity.MOJBrowserActivity;
import com.zennolor.avc.diga.moj.R;

public class BackgroundPlaySettingFragment extends SubMenuFragment implements OnClickListener {

	/**
	 * Container width set in onCreateView and used as the off-screen x position for the slide
	 * animations.
	 */
	private int slideWidth = 0;

	private ImageView backImage;
	private ImageView playOnCheck;
	private ImageView playOffCheck;
	private ImageView duration10Check;
	private ImageView duration30Check;
	private ImageView duration60Check;
	private ImageView durationNoneCheck;

	private LinearLayout playOnLayout;
	private LinearLayout playOffLayout;
	private LinearLayout duration10Layout;
	private LinearLayout duration30Layout;
	private LinearLayout duration60Layout;
	private LinearLayout durationNoneLayout;

	private TextView duration10Text;
	private TextView duration30Text;
	private TextView duration60Text;
	private TextView durationNoneText;

	//set visibility of check mark images
	private void refreshCheckStates() {
		// Hides all six marks first so that afterwards at most one mark per group is visible,
		// whatever was shown before.
		playOnCheck.setVisibility(View.GONE);
		playOffCheck.setVisibility(View.GONE);
		duration10Check.setVisibility(View.GONE);
		duration30Check.setVisibility(View.GONE);
		duration60Check.setVisibility(View.GONE);
		durationNoneCheck.setVisibility(View.GONE);

		// Only 1 counts as on; any other stored value shows the off mark and disables the duration
		// rows.
		int playOn = ((MOJApplication) getActivity().getApplication()).getBackgroundPlaySetting();
		if(playOn == 1)
			playOnCheck.setVisibility(View.VISIBLE);
		else
			playOffCheck.setVisibility(View.VISIBLE);

		// set color if background play is "On" or "Off"
		if(playOn == 1){
			duration10Text.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
			duration30Text.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
			duration60Text.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
			durationNoneText.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));

			duration10Check.setImageResource(R.drawable.ic_check);
			duration10Check.setImageResource(R.drawable.ic_check);
			duration30Check.setImageResource(R.drawable.ic_check);
			duration60Check.setImageResource(R.drawable.ic_check);
			durationNoneCheck.setImageResource(R.drawable.ic_check);

			duration10Check.setEnabled(true);
			duration30Check.setEnabled(true);
			duration60Check.setEnabled(true);
			durationNoneCheck.setEnabled(true);

			// Enabled rows let their click listeners fire, so a duration can be chosen only while
			// background play is on.
			duration10Layout.setEnabled(true);
			duration30Layout.setEnabled(true);
			duration60Layout.setEnabled(true);
			durationNoneLayout.setEnabled(true);

		} else {
			// Off state: texts take the disabled color and the marks switch to the disabled icon,
			// so the stored duration stays marked but greyed.
			duration10Text.setTextColor(ContextCompat.getColor(getActivity(), R.color.setting_text_disabled));
			duration30Text.setTextColor(ContextCompat.getColor(getActivity(), R.color.setting_text_disabled));
			duration60Text.setTextColor(ContextCompat.getColor(getActivity(), R.color.setting_text_disabled));
			durationNoneText.setTextColor(ContextCompat.getColor(getActivity(), R.color.setting_text_disabled));


			duration10Check.setImageResource(R.drawable.ic_check_disable);
			duration10Check.setImageResource(R.drawable.ic_check_disable);
			duration30Check.setImageResource(R.drawable.ic_check_disable);
			duration60Check.setImageResource(R.drawable.ic_check_disable);
			durationNoneCheck.setImageResource(R.drawable.ic_check_disable);

			duration10Check.setEnabled(false);
			duration30Check.setEnabled(false);
			duration60Check.setEnabled(false);
			durationNoneCheck.setEnabled(false);

			// Disabled rows do not deliver clicks to onClick, so the stored duration cannot change
			// while background play is off.
			duration10Layout.setEnabled(false);
			duration30Layout.setEnabled(false);
			duration60Layout.setEnabled(false);
			durationNoneLayout.setEnabled(false);
		}

		// Only 10, 30, 60 and 0 have a mark; any other stored value leaves every duration mark
		// hidden.
		int duration = ((MOJApplication) getActivity().getApplication()).getBackgroundPlayDuration();
		//Check which is currently selected
		if(duration == 10)
			duration10Check.setVisibility(View.VISIBLE);
		else if(duration == 30)
			duration30Check.setVisibility(View.VISIBLE);
		else if(duration == 60)
			duration60Check.setVisibility(View.VISIBLE);
		else if(duration == 0)
			durationNoneCheck.setVisibility(View.VISIBLE);
	}

	/**
	 * Every case stores the value on the application and then refreshes, so the marks come from
	 * stored state. The check images share this listener but have no case, so taps on them alone
	 * do nothing.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.background_play_setting_off_layout:
			((MOJApplication) getActivity().getApplication()).setBackgroundPlaySetting(0);
			refreshCheckStates();
			break;
		case R.id.background_play_setting_on_layout:
			((MOJApplication) getActivity().getApplication()).setBackgroundPlaySetting(1);
			refreshCheckStates();
			break;
		case R.id.background_play_duration_10min_layout:
			((MOJApplication) getActivity().getApplication()).setBackgroundPlayDuration(10);
			refreshCheckStates();
			break;
		case R.id.background_play_duration_30min_layout:
			((MOJApplication) getActivity().getApplication()).setBackgroundPlayDuration(30);
			refreshCheckStates();
			break;
		case R.id.background_play_duration_60min_layout:
			((MOJApplication) getActivity().getApplication()).setBackgroundPlayDuration(60);
			refreshCheckStates();
			break;
		case R.id.background_play_duration_none_layout:
			((MOJApplication) getActivity().getApplication()).setBackgroundPlayDuration(0);
			refreshCheckStates();
			break;
		// onSettingClosed runs before the pop; the cast throws ClassCastException if the host is
		// not a MOJBrowserActivity.
		case R.id.push_back_img:
			((MOJBrowserActivity) getActivity()).onSettingClosed();
			getFragmentManager().popBackStack();
			break;
		}
	}

	/**
	 * Slides from x = slideWidth to 0 on open and from 0 to slideWidth on close, each over 400 ms;
	 * other transitions use the superclass.
	 */
	@Override
	public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) 	{

		ObjectAnimator objectAnim;
		if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN && enter == true){
			objectAnim = ObjectAnimator.ofFloat(getView(), "x", slideWidth, 0);
			objectAnim.setDuration(400);
			return objectAnim;
		}
		else if(transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE && enter == false){
			objectAnim = ObjectAnimator.ofFloat(getView(), "x", 0, slideWidth);
			objectAnim.setDuration(400);
			return objectAnim;
		}

		return super.onCreateAnimator(transit, enter, nextAnim);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LayoutInflater layoutInflater = inflater;
		View view =  layoutInflater.inflate(R.layout.fragment_background_play_setting, container, false);
		// Reads the container's width, so the fragment must be added into a container view.
		slideWidth = container.getWidth();
		// Initialize views
		backImage = (ImageView) view.findViewById(R.id.push_back_img);
		backImage.setOnClickListener(this);
		// OFF/ON Setting
		playOffCheck = (ImageView) view.findViewById(R.id.background_play_setting_off_check);
		playOffCheck.setOnClickListener(this);
		playOnCheck = (ImageView) view.findViewById(R.id.background_play_setting_on_check);
		playOnCheck.setOnClickListener(this);
		playOffLayout = (LinearLayout) view.findViewById(R.id.background_play_setting_off_layout);
		playOffLayout.setOnClickListener(this);
		playOnLayout = (LinearLayout) view.findViewById(R.id.background_play_setting_on_layout);
		playOnLayout.setOnClickListener(this);
		// Default playback length Settings
		duration10Check = (ImageView) view.findViewById(R.id.background_play_duration_10min_check);
		duration10Check.setOnClickListener(this);
		duration30Check = (ImageView) view.findViewById(R.id.background_play_duration_30min_check);
		duration30Check.setOnClickListener(this);
		duration60Check = (ImageView) view.findViewById(R.id.background_play_duration_60min_check);
		duration60Check.setOnClickListener(this);
		durationNoneCheck = (ImageView) view.findViewById(R.id.background_play_duration_none_check);
		durationNoneCheck.setOnClickListener(this);
		duration10Layout = (LinearLayout) view.findViewById(R.id.background_play_duration_10min_layout);
		duration10Layout.setOnClickListener(this);
		duration30Layout = (LinearLayout) view.findViewById(R.id.background_play_duration_30min_layout);
		duration30Layout.setOnClickListener(this);
		duration60Layout = (LinearLayout) view.findViewById(R.id.background_play_duration_60min_layout);
		duration60Layout.setOnClickListener(this);
		durationNoneLayout = (LinearLayout) view.findViewById(R.id.background_play_duration_none_layout);
		durationNoneLayout.setOnClickListener(this);

		// The duration labels get no listener; refreshCheckStates only recolors them.
		duration10Text = (TextView) view.findViewById(R.id.background_play_duration_10min);
		duration30Text = (TextView) view.findViewById(R.id.background_play_duration_30min);
		duration60Text = (TextView) view.findViewById(R.id.background_play_duration_60min);
		durationNoneText = (TextView) view.findViewById(R.id.background_play_duration_none);

		// Tablets follow the user's rotation; other devices are locked to portrait.
		if (((MOJApplication)getActivity().getApplication()).isTablet()) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		} else {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Must run after every view above is found, because it touches all marks, rows and labels.
		refreshCheckStates();
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		view.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only ACTION_DOWN is handled so one press closes once; Back runs the same steps
				// as the back image, and other keys pass on.
				if (event.getAction() != KeyEvent.ACTION_DOWN){
					return false;
				}
				switch(keyCode){
				case KeyEvent.KEYCODE_BACK:
					((MOJBrowserActivity) getActivity()).onSettingClosed();
					getFragmentManager().popBackStack();
					return true;
				default:
					return false;
				}
			}
		});
		return view;
	}
}
