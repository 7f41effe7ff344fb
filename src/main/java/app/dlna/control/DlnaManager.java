package app.dlna.control;

import android.content.Context;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.dlna.dmc.DmcMediaInfoRes;
import com.zennolor.avc.diga.main.dlna.nrc.NrcResponse;
import com.zennolor.avc.diga.main.dlna.upnp.SearchDeviceResult;
import com.zennolor.avc.diga.main.jni.CallbackManager;

import app.dlna.control2.DmcController;
import app.dlna.control2.DmcEvent;
import app.dlna.control3.MediaServer;
import app.cylalia.DtcpClient;
import app.p2p.P2pEvent;
import app.p2p.P2pManager;
import nrc.DeviceInfo2;
import nrc.NrcClient;
import registry.DeviceRegistry;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Manages the DLNA functionalities.
 */
public class DlnaManager implements CallbackManager.CallbackListener, NetworkMonitor.NetworkChangeListener {

	/**
	 * Must be the application object: the constructor and several methods cast it to
	 * MOJApplication.
	 */
	private Context context;

	// Registered listeners
	private CopyOnWriteArrayList<DlnaEventListener> listeners;

	// Network monitor
	private NetworkMonitor networkMonitor = null;

	// Device registry
	private DeviceRegistry deviceRegistry = null;

	private P2pManager rendererController = null;

	private MediaServer contentBrowser = null;

	private DtcpClient transferController = null;

	private DmcController dmcController = null;

	private NrcClient nrcClient = null;

	// Callback handler
	private CallbackManager callbackManager = null;

	// Runs network changes one at a time, in the order they arrive
	private final ExecutorService networkExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Receives every native DLNA callback after the matching controller has handled it.
	 */
	public interface DlnaEventListener {
		/**
		 * OnEvent callback.
		 * @param result
		 * @param obj
		 */
		void onEvent(int result, IntHolder obj);
	}

	/**
	 * Constructor.
	 * @param context
	 */
	public DlnaManager(Context context) {
		// The context is cast to MOJApplication before anything is built, so any other Context
		// fails here.
		this.context = context;

		//initialize
		((MOJApplication) context).getDlnaConnect().init();

		deviceRegistry = new DeviceRegistry(this.context);

		rendererController = new P2pManager(this.context);

		contentBrowser = new MediaServer(this.context);

		transferController = new DtcpClient(this.context);

		dmcController = new DmcController(this.context);

		nrcClient = new NrcClient(this.context);

		// Adds a network listener
		networkMonitor = ((MOJApplication)this.context).getNetworkMonitor();
		// Registered before the first manual call below, so a change reported later is not missed.
		networkMonitor.addListener(this);
		// Applies the current connection type once, so discovery and the DMC start at once if
		// Wi-Fi is already up. The work runs on a background thread, so it may finish after the
		// constructor returns.
		onNetworkChanged(networkMonitor.getConnectionType(), 0);

		listeners = new CopyOnWriteArrayList<>();

		callbackManager = CallbackManager.getInstance();
		// From here native callbacks reach onDLNACmdCallback, which iterates the listener list
		// created above.
		callbackManager.addCallbackListener(this);
	}

	/**
	 * Adds a DLNA event listener.
	 * @param listener
	 * @return
	 */
	public boolean addListener(DlnaEventListener listener) {
		// A null listener is refused with false. A listener already registered is not added twice,
		// but the call still returns true.
		if ( listeners == null || listener == null ) return false;
		listeners.addIfAbsent(listener);
		return true;
	}

	/**
	 * Removes a DLNA event listener.
	 * @param listener
	 * @return
	 */
	public boolean removeListener(DlnaEventListener listener) {
		// Returns true even when the listener was not registered.
		if ( listener == null || listeners == null ) return false;
		listeners.remove(listener);
		return true;
	}

	/**
	 * Initializes the DMC controller.
	 */
	public void initializeDmc() {
		dmcController.initialize();
	}

	/**
	 * Terminates the DMC controller.
	 */
	public void stopDmr() {
		dmcController.terminate();
	}

	/**
	 * Always returns 0.
	 * @return 0
	 */
	public synchronized int getStatus() {
		return 0;
	}

	/**
	 * Gets current media information.
	 * @return mediaInfo
	 */
	public synchronized DmcMediaInfoRes getMediaInfo() {
		return dmcController.getMediaInfo();
	}

	/**
	 * Gets a device search result with its description, or null if it has
	 * no description or no IP address.
	 * @param uuid
	 * @return
	 */
	public synchronized SearchDeviceResult getDevice(String uuid) {
		// This is the registry's own result object, so the description stored below stays on it.
		SearchDeviceResult mainObj = deviceRegistry.lookup(uuid);
		if ( mainObj == null ) return null;
		mainObj.ddd = deviceRegistry.getDescription(uuid);
		// A device is only reported once both its description and its IP address are known.
		if ( mainObj.ddd == null ) return null;
		String address = mainObj.getIpAddress();
		if ( address == null ) return null;
		return mainObj;
	}

	/**
	 * Searches the device registry for a device.
	 * @param uuid
	 * @return
	 */
	public synchronized SearchDeviceResult findDevice(String uuid) {
		return deviceRegistry.search(uuid);
	}

	/**
	 * Gets the found devices that have a description and an IP address.
	 * @return the devices, or null if there are none
	 */
	public ArrayList<SearchDeviceResult> getDevices() {
		synchronized (this) {
			ArrayList<SearchDeviceResult> list = new ArrayList<>();
			SearchDeviceResult[] resultList = deviceRegistry.getResults();
			// A null array from the registry and an empty filtered list both yield null, never an
			// empty list, so callers must check for null.
			if (resultList == null) {
				return null;
			} else {
				for (int index = 0; index < resultList.length; index++) {
					// The description is written onto every result, including those filtered out
					// below.
					resultList[index].ddd = deviceRegistry.getDescription(resultList[index].getUuid());
					if (resultList[index].ddd != null
							&& resultList[index].getIpAddress() != null) {
						list.add(resultList[index]);
					}
				}
				int count = list.size();
				if (count == 0) {
					return null;
				}
			}
			return list;
		}
	}

	/**
	 * Gets the device information of a known device.
	 * @param uuid
	 * @return
	 */
	public synchronized DeviceInfo2 getDeviceInfo(String uuid) {
		SearchDeviceResult searchDeviceResult = deviceRegistry.lookup(uuid);
		if ( searchDeviceResult == null ) return null;
		return deviceRegistry.getDeviceInfo(uuid);
	}

	/**
	 * Sets the server and gets its device name.
	 * @param uuid
	 * @return
	 */
	public synchronized String getDeviceName(String uuid) {
		SearchDeviceResult searchDeviceResult = deviceRegistry.lookup(uuid);
		if ( searchDeviceResult == null ) return null;
		// Selects the device as the DMC server before reading its name. A negative result from
		// setServer yields null.
		if ( dmcController.setServer(uuid) < 0 ) return null;
		return deviceRegistry.getName(uuid);
	}

	/**
	 * Sends an NRC request to the device's address.
	 * @param uuid
	 * @param nativeCallback
	 * @param responseCallback
	 * @return
	 */
	public synchronized int requestNrc(String uuid, String nativeCallback, NrcResponse responseCallback) {
		// An unknown uuid gives a null address, which is passed to the NRC client as it is.
		String address = getDeviceAddress(uuid);
		return nrcClient.request(address, nativeCallback, responseCallback);
	}

	/**
	 * Gets the renderer's relative time (the current position).
	 * @return
	 */
	public synchronized String getRendererUrl() {
		return dmcController.getPosition();
	}

	/**
	 * Gets the address of a known device.
	 * @param uuid
	 * @return
	 */
	public synchronized String getDeviceAddress(String uuid) {
		SearchDeviceResult searchDeviceResult = deviceRegistry.lookup(uuid);
		if ( searchDeviceResult == null ) return null;
		return deviceRegistry.getAddress(uuid);
	}

	/**
	 * Gets the NRC status.
	 * @return
	 */
	public int getNrcStatus() {
		return nrcClient.getStatus();
	}

	/**
	 * Sends an NRC request to the device's address.
	 * @param uuid
	 * @param nativeCallback
	 * @param value
	 * @param responseCallback
	 * @return
	 */
	public int sendNrcRequest(String uuid, String nativeCallback, String value, NrcResponse responseCallback) {
		String address = getDeviceAddress(uuid);
		return nrcClient.sendRequest(address, nativeCallback, value, responseCallback);
	}

	/**
	 * Sends an NRC command to the device's address.
	 * @param uuid
	 * @param nativeCallback
	 * @param responseCallback
	 * @return
	 */
	public int sendNrcCommand(String uuid, String nativeCallback, String responseCallback ) {
		String address = getDeviceAddress(uuid);
		return nrcClient.sendCommand(address, nativeCallback, responseCallback);
	}

	/**
	 * Resets the DMR and sets an NRC value for the device.
	 * @param uuid
	 * @param value
	 * @return 0
	 */
	public synchronized int setNrcValue(final String uuid, int value) {
		// Stops the DMC controller before the value is sent. The return is 0 whatever the stop or
		// the send produced.
		resetDmr();
		String address = getDeviceAddress(uuid);
		nrcClient.setValue(address, value);
		return 0;
	}

	/**
	 * Sets the DMC data source for a known device.
	 * @param nativeCallback
	 * @param responseCallback
	 * @param id
	 * @return 0 on success, -1 on failure, -2 if the device is unknown
	 */
	public synchronized int setDmrSubscription(String nativeCallback, String responseCallback, String id) {
		// The first argument is used as the device uuid for the registry lookup.
		SearchDeviceResult searchDeviceResult = deviceRegistry.lookup(nativeCallback);
		if ( searchDeviceResult == null ) {
			return -2;
		}
		int result = dmcController.setDataSource(responseCallback, id);
		if ( result < 0 ) return -1;
		return 0;
	}

	/**
	 * @param uuid
	 * @return
	 */
	public synchronized int getDmrStatusFor(String uuid) {
		return dmcController.seek(uuid);
	}

	/**
	 * Sets the renderer and subscribes to its transport state and, if requested, its volume.
	 * @param uuid
	 * @param events
	 * @return 0 on success, -1 on failure, -2 if the device is unknown
	 */
	public synchronized int subscribeDevice(String uuid, boolean events) {
		// Returns -2 for an unknown device and -1 for any failed step.
		int result = 0;
		SearchDeviceResult searchDeviceResult = deviceRegistry.lookup(uuid);
		if ( searchDeviceResult == null ) {
			return -2;
		}
		result = dmcController.setRenderer(uuid);
		if ( result < 0 ) return -1;
		// If this subscription fails, the renderer chosen above stays set.
		result = deviceRegistry.subscribeService(uuid, "urn:schemas-upnp-org:service:AVTransport:1", "dmr_transport_state");
		if ( result < 0 ) return -1;
		if(events) {
			result = deviceRegistry.subscribeVariable(uuid, "dmr_volume");
			if ( result < 0 ) {
				// Undoes the transport-state subscription, so a failed volume subscription leaves
				// neither subscription in place.
				deviceRegistry.unsubscribe("dmr_transport_state");
				return -1;
			}
		}
		return 0;
	}

	/**
	 * Unsubscribes from the transport state and, if requested, the volume.
	 * @param events
	 * @return 0
	 */
	public synchronized int unsubscribeEvents(boolean events) {
		// Subscriptions are dropped by variable name, not by device. Pass the same events flag
		// that was given to subscribeDevice.
		deviceRegistry.unsubscribe("dmr_transport_state");
		if(events) deviceRegistry.unsubscribe("dmr_volume");
		return 0;
	}

	/**
	 * Pauses the DMR.
	 * @return
	 */
	public synchronized int getDmrPosition() {
		return dmcController.pause();
	}

	/**
	 * @return
	 */
	public synchronized int getDmrDuration() {
		// Returns the result of play on the DMC controller.
		return dmcController.play();
	}

	/**
	 * @return
	 */
	public synchronized int getDmrState() {
		return dmcController.getTransportState();
	}

	/**
	 * Gets a DMR volume.
	 * @return
	 */
	public synchronized int getDmrVolume() {
		return dmcController.getVolume();
	}

	/**
	 * @return
	 */
	public synchronized int getDmrMute() {
		return dmcController.getMute();
	}

	/**
	 * @param value
	 * @return
	 */
	public synchronized int getDmrTrack(int value) {
		// Passes the value to setMute on the DMC controller.
		return dmcController.setMute(value);
	}

	/**
	 * @param value
	 * @return
	 */
	public synchronized int setDmrVolume(int value) {
		return dmcController.setVolume(value);
	}

	/**
	 * Stops the DMC controller.
	 * @return
	 */
	public synchronized int resetDmr() {
		return dmcController.stop();
	}

	/**
	 * Refreshes the device registry.
	 */
	public void refreshDevices() {
		deviceRegistry.refresh();
	}

	/**
	 * @param uuid
	 * @param cycles
	 * @return
	 */
	public boolean isDeviceMissing(String uuid, int cycles) {
		return deviceRegistry.check(uuid, cycles);
	}

	public void releaseBrowse() {
		// Calls reset on the browser, while resetBrowse calls release.
		contentBrowser.reset();
	}

	public void resetBrowse() {
		contentBrowser.release();
	}

	/**
	 * @param name
	 * @return
	 */
	public ArrayList<Integer> getContentIndexes(String name) {
		return contentBrowser.fetchIds(name);
	}

	/**
	 * @param ipAddr
	 * @param objectID
	 * @return
	 */
	public int countContent(String ipAddr, String objectID) {
		return contentBrowser.addFile(ipAddr, objectID);
	}

	/**
	 * @param name
	 * @return
	 */
	public ArrayList<Integer> getContentIds(String name) {
		return contentBrowser.fetchIdsFor(name);
	}

	/**
	 * @param udn
	 * @param objID
	 * @param collector
	 */
	public void browseContent(String udn, String objID, String collector) {
		contentBrowser.updateEntry(udn, objID, collector);
	}

	/**
	 * @param id
	 * @return
	 */
	public String fetchChapterData(String id) {
		return contentBrowser.readText(id);
	}

	/**
	 * @param index
	 * @param count
	 * @param ids
	 * @return
	 */
	public int findChapter(int index, int count, ArrayList<Integer> ids) {
		return contentBrowser.applyChanges(index, count, ids);
	}

	/**
	 * @return
	 */
	public int getContentTotal() {
		return contentBrowser.getStatus();
	}

	/**
	 * @return
	 */
	public int getContentCursor() {
		return contentBrowser.getErrorCode();
	}

	/**
	 * @return
	 */
	public int getBrowseCount() {
		return contentBrowser.getErrorDetail();
	}

	/**
	 * @param id
	 * @param vKey
	 * @return
	 */
	public String getContentUrl(String id, String vKey) {
		return contentBrowser.queryValue(id, vKey);
	}

	/**
	 * @param id
	 * @param pType
	 * @return
	 */
	public String getContentFilter(String id, String pType) {
		return contentBrowser.fetchText(id, pType);
	}

	/**
	 * @param id
	 * @return
	 */
	public int getContentAt(int id) {
		return contentBrowser.applyOption(id);
	}

	/**
	 * @param index
	 */
	public void setContentIndex(int index) {
		contentBrowser.setLevel(index);
	}

	public void clearContent() {
		contentBrowser.close();
	}

	public void clearBrowseCache() {
		contentBrowser.flush();
	}

	public void stopBrowse() {
		// Calls open on the browser.
		contentBrowser.open();
	}

	/**
	 * @return
	 */
	public int getTransferCount() {
		return transferController.initialize();
	}

	/**
	 * @return
	 */
	public int getTransferIndex() {
		return transferController.initializeDefault();
	}

	/**
	 * @return
	 */
	public int getTransferSize() {
		return transferController.cancelThumbnail();
	}

	/**
	 * @param uri
	 * @param dir
	 * @return
	 */
	public int setTransferOption(String uri, String dir) {
		return transferController.openDtcp(uri, dir);
	}

	/**
	 * @param uri
	 * @param dir
	 * @return
	 */
	public int acquireResume(String uri, String dir) {
		return transferController.openP2p(uri, dir);
	}

	/**
	 * Reads data with the application's device id (without dashes).
	 * @param id
	 * @param udn
	 * @param objID
	 * @param dir
	 * @return
	 */
	public byte[] readTransferData(int id, String udn, String objID, String dir) {
		// The device id is sent with its dashes removed. For example, "ab-12-cd" becomes "ab12cd".
		String deviceId = ((MOJApplication)context).getInstallUuid().replaceAll("-", "");
		return transferController.getThumbnailData(id, udn, objID, dir, deviceId);
	}

	/**
	 * @param uri
	 * @param dir
	 * @return
	 */
	public int queryTransfer(String uri, String dir) {
		return transferController.openDmp(uri, dir);
	}

	/**
	 * @param id
	 * @return
	 */
	public int getTransferRecord(int id) {
		return transferController.closeDtcp(id);
	}

	/**
	 * @param id
	 * @return
	 */
	public int getTransferMode(int id) {
		return transferController.setRaDevice(id);
	}

	/**
	 * @return
	 */
	public int getTransferState() {
		return transferController.cancelDownload();
	}

	/**
	 * @return
	 */
	public int getReceivedSize() {
		return transferController.getDownloadProgress();
	}

	/**
	 * @return
	 */
	public int getTransferId() {
		return transferController.closeDmp();
	}

	/**
	 * @return
	 */
	public int releaseResume() {
		return transferController.closeP2p();
	}

	/**
	 * @return
	 */
	public int getTransferStatus() {
		return transferController.finish();
	}

	/**
	 * Starts a transfer with the application's device id (without dashes) and package name.
	 * @return
	 */
	public int downloadContent(String itemId, String tcpHost, String url, int dtcpPort, int updatePort, String clientId, String deviceTag, String extra) {
		String deviceId = ((MOJApplication)context).getInstallUuid().replaceAll("-", "");
		// The package name is passed as the application id together with the device id without
		// dashes.
		String appId = context.getPackageName();
		return transferController.downloadContent(itemId, tcpHost, url, dtcpPort, updatePort, clientId, deviceTag, deviceId, extra, appId);
	}

	/**
	 * @param url
	 * @return
	 */
	public boolean isRendererPlaying(String url) {
		return rendererController.isConnected(url);
	}

	/**
	 * @return
	 */
	public String getRendererUri() {
		return rendererController.getLastCommand();
	}

	/**
	 * @param line
	 * @return
	 */
	public boolean isRendererActive(String line) {
		return rendererController.connect(line);
	}

	/**
	 * @param value
	 */
	public void setRendererUri(String value) {
		rendererController.disconnectSession(value);
	}

	/**
	 * @param uri
	 * @return
	 */
	public String resolveUrl(String uri) {
		return rendererController.getStreamUrl(uri);
	}

	/**
	 * @param name
	 * @return
	 */
	public boolean hasRendererError(String name) {
		return rendererController.disconnect(name);
	}

	/**
	 * @param name
	 */
	public void selectRenderer(String name) {
		rendererController.removeByName(name);
	}

	/**
	 * @param index
	 */
	public void setStartPosition(int index) {
		rendererController.seek(index);
	}

	public void notifyPause() {
		rendererController.pause();
	}

	/**
	 * @return
	 */
	public int getMaxRetries() {
		return rendererController.getFailedStep();
	}

	/**
	 * @return
	 */
	public int getExpiration() {
		return rendererController.getFailedResult();
	}

	/**
	 * @param key
	 * @return
	 */
	public String getRendererProperty(String key) {
		return rendererController.getStatusMessage(key);
	}

	public void openSession() {
		rendererController.createPlayer();
	}

	/**
	 * @param key
	 * @return
	 */
	public boolean hasRendererProperty(String key) {
		return rendererController.isStreaming(key);
	}

	/**
	 * @return
	 */
	public boolean isReady() {
		return rendererController.isPrepared();
	}

	/**
	 * @param uri
	 * @return
	 */
	public boolean isRendererSupported(String uri) {
		return rendererController.isReady(uri);
	}

	/**
	 * @param uri
	 * @return
	 */
	public boolean isRendererStopped(String uri) {
		return rendererController.isAlive(uri);
	}

	public void notifyStop() {
		rendererController.stop();
	}

	public void closeStream() {
		rendererController.release();
	}

	public void closeSession() {
		rendererController.destroyPlayer();
	}

	public void notifyStart() {
		rendererController.unpause();
	}

	/**
	 * @return
	 */
	public boolean hasContent() {
		return contentBrowser.isReady();
	}

	/**
	 * Callback Handler.
	 * Passes the event to the matching controller, then to the listeners.
	 * @param command
	 * @param dlnaEvent
	 * @return false
	 */
	@Override
	public boolean onDLNACmdCallback(final int command, final IntHolder dlnaEvent) {
		// The controller for the event type handles it before the listeners are told, so listeners
		// see its updated state. Other event types go only to the listeners.
		if ( dlnaEvent instanceof P2pEvent ) {
			rendererController.handleEvent(command, (P2pEvent) dlnaEvent);
		}else if ( dlnaEvent instanceof DmcEvent ) {
			dmcController.handleNotify(command, (DmcEvent) dlnaEvent);
		}
		notifyListeners(command, dlnaEvent);
		// Always false, whatever the event.
		return false;
	}

	/**
	 * Notifies listeners about an event.
	 * @param result
	 * @param dlnaEvent
	 */
	public void notifyListeners(int result, IntHolder dlnaEvent) {
		// The loop runs over the list as it was when the event came, so adding or removing a
		// listener inside onEvent takes effect from the next event.
		for (DlnaEventListener listener : listeners) {
			listener.onEvent(result, dlnaEvent);
		}
	}


	@Override
	public void onNetworkChanged(int newConnectionType, int event) {
		// Each change runs in order on one background thread, so starting or stopping the registry
		// and DMC never blocks the caller. This caller may be the broadcast receiver on the main thread.
		networkExecutor.execute(new Runnable() {
			@Override
			public void run() {
				synchronized(this) {
					switch(newConnectionType) {
						case NetworkMonitor.CONNECTION_TYPE_WIFI:
							// Discovery starts with the application's auth key before the DMC is
							// initialized.
							deviceRegistry.start(((MOJApplication) context).getAuthKey());
							initializeDmc();
							break;
						case NetworkMonitor.CONNECTION_TYPE_MOBILE:
						case NetworkMonitor.CONNECTION_TYPE_NONE:
							// Stopping runs in the reverse order: the DMC is stopped before the
							// registry. Connection types other than these three are ignored.
							stopDmr();
							deviceRegistry.stop();
							break;
					}
				}
			}
		});
	}

}
