/*
 * Tracks whether the active network is Wi-Fi, mobile or absent, and tells registered listeners
 * when that kind changes. The constructor reads the current type and registers a receiver for
 * connectivity broadcasts; each broadcast re-reads the active network, counts the event and, only
 * on a change of type, calls every listener before storing the new type.
 */
package app.dlna.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.log.Logger;

import java.util.LinkedList;

public class NetworkMonitor {

	private static final String TAG = "g";

	private Context context = null;

	public static final int CONNECTION_TYPE_NONE = 0;

	public static final int CONNECTION_TYPE_WIFI = 1;

	public static final int CONNECTION_TYPE_MOBILE = 2;

	private LinkedList<NetworkChangeListener> listeners = null;

	NetworkReceiver receiver = null;

	/**
	 * Starts as CONNECTION_TYPE_NONE and is replaced only in the constructor and after listeners
	 * are told of a change.
	 */
	private int connectionType;

	/**
	 * Counts every connectivity broadcast, including ones that leave the type unchanged, and is
	 * passed to listeners with each change.
	 */
	private int eventCount = 0;

	public interface NetworkChangeListener {

		void onNetworkChanged(int connectionType, int eventCount);

	}

	/**
	 * Constructor.
	 * @param context
	 */
	public NetworkMonitor(Context context){
		this.context = context;
		connectionType = CONNECTION_TYPE_NONE;
		// With a null context nothing is read or registered, so the type stays NONE and no change
		// is ever reported.
		if (context != null) {
			ConnectivityManager connectivityManager =
					(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
			// No active network leaves the type at NONE, and any network type other than Wi-Fi or
			// mobile maps to NONE as well.
			if (netInfo != null) {
				int type = netInfo.getType();
				switch (type) {
					case ConnectivityManager.TYPE_WIFI:
						connectionType = CONNECTION_TYPE_WIFI;
						break;
					case ConnectivityManager.TYPE_MOBILE:
						connectionType = CONNECTION_TYPE_MOBILE;
						break;
					default:
						connectionType = CONNECTION_TYPE_NONE;
				}
			}
		}
		listeners = new LinkedList<>();
		receiver = new NetworkReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		if (this.context != null) this.context.registerReceiver(receiver, intentFilter);
	}

	/**
	 * Adds a NetworkChangeListener.
	 * @param listener
	 * @return
	 */
	public boolean addListener(NetworkChangeListener listener) {
		if ( listeners == null || listener == null ) return false;
		// A listener already present is not added twice, but the call still reports success.
		if ( listeners.contains(listener) ) return true;
		else listeners.add(listener);
		return true;
	}

	/**
	 * Removes a NetworkChangeListener.
	 * @param listener
	 * @return
	 */
	public boolean removeListener(NetworkChangeListener listener) {
		if ( listener == null || listeners == null ) return false;
		else listeners.remove(listener);
		return true;
	}

	/**
	 * Gets a connection type.
	 * @return
	 */
	public int getConnectionType() {
		return connectionType;
	}

	private class NetworkReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.log(TAG, "NetworkBroadcastReceiver onReceive() ");
			String action = intent.getAction();


			if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {

				ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();

				// Incremented before the change check, so if two broadcasts arrive and only the
				// second switches Wi-Fi to mobile, listeners get (2, 2).
				eventCount++;

				int newConnectionType = CONNECTION_TYPE_NONE;

				if(netInfo != null) {
					int type = netInfo.getType();
					switch(type) {
						case ConnectivityManager.TYPE_WIFI:
							Logger.log(TAG, "NetworkBroadcastReceiver onReceive() NETWORK_TYPE_WIFI");
							newConnectionType = CONNECTION_TYPE_WIFI;
							break;
						case ConnectivityManager.TYPE_MOBILE:
							Logger.log(TAG, "NetworkBroadcastReceiver onReceive() NETWORK_TYPE_MOBILE");
							newConnectionType = CONNECTION_TYPE_MOBILE;
							break;
						default:
							Logger.log("TEST", "TEST NetworkBroadcastReceiver onReceive() NETWORK_TYPE_NONE");
							newConnectionType = CONNECTION_TYPE_NONE;
					}
				}

				// Listeners run before connectionType is updated, so getConnectionType called
				// inside a callback still returns the old type.
				if(connectionType != newConnectionType) {
					for(NetworkChangeListener listener : listeners) {
						listener.onNetworkChanged(newConnectionType, eventCount);
					}
					connectionType = newConnectionType;
				}
			}
		}
	}
}
