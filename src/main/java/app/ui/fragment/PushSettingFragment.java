/*
 * Settings screen with four push-notification toggles, broadcast, record, HDD and pairing, each
 * stored on the MOJApplication object as PushPrefs.DEFAULT_VALUE when on and PushPrefs.OFF_VALUE
 * when off. onCreateView attaches the change listeners first and then restores each toggle from
 * its stored string, treating any value other than DEFAULT_VALUE as off. Since CompoundButton
 * fires its listener only when the checked state changes, a restore that flips a toggle also
 * writes DEFAULT_VALUE or OFF_VALUE back to the application. The back image and Back key notify
 * the hosting MOJBrowserActivity and then pop the back stack.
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
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ToggleButton;

import app.prefs.PushPrefs;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.activity.MOJBrowserActivity;
import com.zennolor.avc.diga.moj.R;

public class PushSettingFragment extends SubMenuFragment implements OnClickListener {

	private ImageView backImage;
	private ToggleButton broadcastToggle;
	private ToggleButton recordToggle;
	private ToggleButton hddToggle;
	private ToggleButton pairingToggle;
	/**
	 * States passed to setChecked by the restore methods.
	 */
	private boolean toggleOnValue = true;
	private boolean toggleOffValue = false;
	private int slideWidth = 0;

	/**
	 * broadcast_toggleの初期状態設定
	 */
	private void restoreBroadcastState() {
		// DEFAULT_VALUE.equals(stored) is used so a null stored value reads as off instead of
		// throwing.
		String lastDevice = ((MOJApplication) getActivity().getApplicationContext()).getPushBroadcast();
		if (PushPrefs.DEFAULT_VALUE.equals(lastDevice)) {
    		broadcastToggle.setChecked(toggleOnValue);
    	}
    	else {
    		broadcastToggle.setChecked(toggleOffValue);
    	}
	}

	/**
	 * 戻るボタン押下時の処理
	 */
	@Override
	public void onClick(View view) {
		int id = view.getId();

		// Only the back image is routed here; the toggles use their own change listeners.
		if (id == R.id.push_back_img) {
			((MOJBrowserActivity)getActivity()).onSettingClosed();
			getFragmentManager().popBackStack();
		}
	}

	/**
	 * Slides from x = slideWidth to 0 on open and from 0 to slideWidth on close, over 400 ms;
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
		View view =  layoutInflater.inflate(R.layout.fragment_push_setting, container, false);

		// Reads the container's width, so the fragment must be added into a container view.
		slideWidth = container.getWidth();

		backImage = (ImageView) view.findViewById(R.id.push_back_img);
		backImage.setOnClickListener(this);

		broadcastToggle = (ToggleButton) view.findViewById(R.id.broadcast_toggle);
		// Every change, by the user or by setChecked during restore, stores DEFAULT_VALUE for
		// checked and OFF_VALUE for unchecked.
		broadcastToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				((MOJApplication) getActivity().getApplicationContext()).setPushBroadcast(isChecked?PushPrefs.DEFAULT_VALUE:PushPrefs.OFF_VALUE);
			}
		});

		recordToggle = (ToggleButton) view.findViewById(R.id.record_toggle);
		recordToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				((MOJApplication) getActivity().getApplicationContext()).setPushRecord(isChecked?PushPrefs.DEFAULT_VALUE:PushPrefs.OFF_VALUE);
			}
		});

		hddToggle = (ToggleButton) view.findViewById(R.id.hdd_toggle);
		hddToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				((MOJApplication) getActivity().getApplicationContext()).setPushHdd(isChecked?PushPrefs.DEFAULT_VALUE:PushPrefs.OFF_VALUE);
			}
		});

		pairingToggle = (ToggleButton) view.findViewById(R.id.pairing_toggle);
		pairingToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				((MOJApplication) getActivity().getApplicationContext()).setPushPairing(isChecked?PushPrefs.DEFAULT_VALUE:PushPrefs.OFF_VALUE);
			}
		});

		// Runs after the listeners are attached, so a restore that changes a toggle's state also
		// writes the normalized value back.
		restoreBroadcastState();
		restoreRecordState();
		restoreHddState();
		restorePairingState();

		// Tablets follow the user's rotation; other devices are locked to portrait.
		if (((MOJApplication)getActivity().getApplication()).isTablet()) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		} else {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// The root view must be focusable and focused for the key listener below to get the Back
		// key.
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		view.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only ACTION_DOWN is handled so one press closes once; Back repeats the back
				// image's steps and other keys pass on.
				if (event.getAction() != KeyEvent.ACTION_DOWN){
					return false;
				}
				switch(keyCode){
				case KeyEvent.KEYCODE_BACK:
						((MOJBrowserActivity)getActivity()).onSettingClosed();
						 getFragmentManager().popBackStack();
					 return true;
				default:
					return false;
				}
           }
		});
		return view;
	}

	/**
	 * record_toggleの初期状態設定
	 */
	private void restoreRecordState() {
		// Checked only when the stored record value equals DEFAULT_VALUE; null or any other value
		// means off.
		String lastUser = ((MOJApplication) getActivity().getApplicationContext()).getPushRecord();
		if (PushPrefs.DEFAULT_VALUE.equals(lastUser)) {
			recordToggle.setChecked(toggleOnValue);
    	}
    	else {
    		recordToggle.setChecked(toggleOffValue);
    	}
	}

	/**
	 * hdd_toggleの初期状態設定
	 */
	private void restoreHddState() {
		// Checked only when the stored HDD value equals DEFAULT_VALUE; null or any other value
		// means off.
		String lastDevice = ((MOJApplication) getActivity().getApplicationContext()).getPushHdd();
		if (PushPrefs.DEFAULT_VALUE.equals(lastDevice)) {
			hddToggle.setChecked(toggleOnValue);
    	}
    	else {
    		hddToggle.setChecked(toggleOffValue);
    	}
	}

	/**
	 * pairing_toggleの初期状態設定
	 */
	private void restorePairingState() {
		// Checked only when the stored pairing value equals DEFAULT_VALUE; null or any other value
		// means off.
		String lastTitle = ((MOJApplication) getActivity().getApplicationContext()).getPushPairing();
		if (PushPrefs.DEFAULT_VALUE.equals(lastTitle)) {
			pairingToggle.setChecked(toggleOnValue);
    	}
    	else {
    		pairingToggle.setChecked(toggleOffValue);
    	}
	}
}
