/*
 * Hosts a DeviceDetailFragment for the device id from the launching intent, and leaves for
 * DeviceRegistActivity when the fragment reports a selection. The fragment field also serves as
 * the shown flag: showDetailFragment adds a fragment only while the field is null, and
 * onDeviceSelected removes it and sets the field back to null. Connecting on start and
 * session-listener registration on stop are delegated to PairingActivity.
 */
package com.zennolor.avc.diga.main.activity;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ScrollView;

import app.parse.ConnectionState;
import app.log.Logger;
import com.zennolor.avc.diga.moj.R;

public class DeviceDetailActivity extends PairingActivity implements DeviceDetailFragment.DeviceSelectionListener {
	
	private static final String TAG2 = "DeviceDetailActivity";
	
	private DeviceDetailFragment fragment = null;
	private String deviceId = null;

	public void openDeviceRegist() {
		Intent intent = new Intent(DeviceDetailActivity.this, DeviceRegistActivity.class);
		// The register screen receives DEVICE_DETAIL=true to mark where it was opened from.
		intent.putExtra("DEVICE_DETAIL", true);
		startActivity(intent);
		// Finishing keeps this screen off the back stack once registration opens.
		finish();
	}
	
	public void showDetailFragment() {
		
		// A second call would add a duplicate fragment into the same container.
		if (fragment != null)
			return;
		
		fragment = new DeviceDetailFragment();
		fragment.setUdn(deviceId);
		fragment.setDevice(null);
		fragment.setListener(this);

		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

		Bundle bundle = new Bundle();
		// The fragment gets NOLOGIN=false in its arguments.
		bundle.putBoolean("NOLOGIN", false);
		fragment.setArguments(bundle);
		
		fragmentTransaction.add(R.id.fragment_device_detail, fragment);

		fragmentTransaction.commit();
		
		ScrollView scrollView = (ScrollView)findViewById(R.id.fragment_device_detail);
		// The container is revealed only once a fragment has been added to it.
		scrollView.setVisibility(View.VISIBLE);		
	}

	@Override
	public void onDeviceSelected(ConnectionState device) {
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		fragmentTransaction.remove(fragment);
		
		fragmentTransaction.commit();

		ScrollView scrollView = (ScrollView)findViewById(R.id.fragment_device_detail);
		scrollView.setVisibility(View.GONE);		
		fragment = null;

		openDeviceRegist();
	}

	@Override
	public void onBackPressed() {
		if (fragment != null) {
			// While the fragment is shown, back asks it to apply its settings instead of leaving.
			// Only with no fragment does back go to registration.
			fragment.applySettings();
		} else {
			openDeviceRegist();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.log(TAG2, "onCreate");
		
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// deviceId is null if the extra is missing, and it is passed to the fragment as-is.
		deviceId = intent.getStringExtra("EXTRA_DEVICE_ID");

		// Android requires window features to be requested before setContentView adds content.
		requestWindowFeature( Window. FEATURE_NO_TITLE ) ;

		setContentView(R.layout.activity_devicedetail);
		
		showDetailFragment();
		
	}

	@Override
	public void onStart() {
		super.onStart();
		connectWithCallback(null);
	}

	@Override
	public void onStop() {
		/* --- セッション保持リスナーに登録 --- */
		registerSessionListener();
		// The session listener is registered before the superclass stop runs.
		super.onStop();
	}
}
