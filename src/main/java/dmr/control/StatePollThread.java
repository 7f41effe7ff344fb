/*
 * Background thread that keeps an event subscription to the selected renderer and tracks whether
 * it is reachable and what it is playing. Every seven seconds run() subscribes again when the
 * renderer changed or an event marked the subscription dirty, then probes the device and reports
 * stop after three consecutive missed probes. Transport-state events update the current URI and
 * chapter metadata, and each new URI bumps a change count. Whenever the visible count changes, a
 * Snapshot holding it is posted to the Handler given at construction; shutdown() ends the loop,
 * which then unsubscribes and reports stop.
 */
package dmr.control;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import app.device2.DeviceRecord;
import app.dlna.control2.DeviceStatusEvent;
import app.dlna.control.DlnaManager;
import app.dlna.control.IntHolder;
import app.dlna.control.NetworkMonitor;
import app.dlna.control2.ChapterListParser;
import app.dlna.control2.DmcEvent;
import app.dlna.control2.TransportStateParser;
import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.dlna.dmc.DmcMediaInfoRes;

public class StatePollThread extends Thread implements NetworkMonitor.NetworkChangeListener, DlnaManager.DlnaEventListener {
	private static final String TAG = StatePollThread.class.getSimpleName();

	/**
	 * Equality compares only id, which publishSnapshot uses to skip repeats.
	 */
	public class Snapshot {
		public int id;
		
		public Snapshot() {
		}
		
		@Override
		public boolean equals(Object object) {
			if(object instanceof Snapshot == false)
				return false;
			
			Snapshot other = (Snapshot) object;
			return other.id == id;
		}
	}

	public static final int PlayState_Start = 1;
	public static final int PlayState_Stop = 2;

	private Context context = null;
	private DlnaManager controller = null;
	private volatile boolean stopRequested = false;
	private NetworkMonitor networkMonitor = null;
	private boolean skipSleep = false;
	private String currentUri = null;
	private String metadata = null;
	private int pendingState = PlayState_Stop;
	private int playState = PlayState_Stop;
	private int changeCount = 0;
	private Handler handler = null;
	private boolean dirty = false;						// Forces a new subscription on the next poll
	/**
	 * Null until the first publish, so the first snapshot is always sent.
	 */
	private Snapshot lastSnapshot;

	public StatePollThread(Context context, Handler handler) {
		this.context = context;
		this.controller = ((MOJApplication) this.context).getDlnaManager();
		this.networkMonitor = ((MOJApplication) this.context).getNetworkMonitor();
		this.handler = handler;
	}

	/**
	 * Sleeps in steps of at most 100 ms so shutdown() or a pending skipSleep cuts the wait short;
	 * 7000 ms is 70 steps, 250 ms would be 100, 100 and 50. An interrupt ends the sleep early.
	 */
	private void sleepUnlessStopped(long millis) {
		try {
			long elapsed;
			long interval = 100;
			
			for(elapsed = 0; elapsed < millis; elapsed += interval) {
				if(isStopped())
					break;

				if(skipSleep && millis != 0) {
					skipSleep = false;
					break;
				}

				interval = Math.min(interval, millis - elapsed);
				Thread.sleep(interval);
			}
			
		} catch (Exception e) {
		}
	}

	private boolean isStopped() {
		return stopRequested;
	}
	
	private void publishSnapshot() {
		Snapshot snapshot = new Snapshot();
		snapshot.id = getChangeCount();
		
		if(!snapshot.equals(lastSnapshot)) {
			Message message = Message.obtain();
			message.obj = snapshot;
			
			if(handler != null)
				handler.sendMessage(message);
			
			lastSnapshot = snapshot;
		}
	}
	
	private void setPlayState(int state) {
		playState = state;
		
		publishSnapshot();
	}
	
	@Override
	public void onNetworkChanged(int state, int who) {
		// State 1 is ignored; any other network change forces a new subscription, wakes the loop
		// early and reports stop.
		if(state == 1)
			return;
		
		dirty = true;
		skipSleep = true;
		setPlayState(PlayState_Stop);
	}
	
	public void shutdown() {
		stopRequested = true;
	}
	
	public String getMetadata() {
		return metadata;
	}
	
	@Override
	public void onEvent(int event, IntHolder root) {
		if(root instanceof DmcEvent) {
			DmcEvent obj = (DmcEvent) root;

			if(root.getValue() == 1) {
				if(obj.getName().equals("dmr_transport_state")) {
					TransportStateParser handler = new TransportStateParser();
					handler.parse(obj.getBody());
					String x = handler.getTransportState();

					String metadata = null;
					// NO_MEDIA_PRESENT or STOPPED clear the URI and metadata; any other state
					// reloads both from the renderer's media info, and a null reply leaves them
					// unchanged.
					boolean invalid = (x != null && (x.equals("NO_MEDIA_PRESENT") || x.equals("STOPPED")));

					if(invalid == true) {
						setCurrentUri(null);
					} else {
						DmcMediaInfoRes res = controller.getMediaInfo();
						if (res == null)
							return;

						ChapterListParser handler2 = new ChapterListParser();
						handler2.parse(res.getCurrentUriMetaData());
						
						setCurrentUri(handler2.getServerInputObject());
						metadata = handler2.getChapterList();
					}

					setMetadata(metadata);
				}
			}
		} else if(root instanceof DeviceStatusEvent) {
			DeviceStatusEvent obj = (DeviceStatusEvent) root;
			
			if(obj.getStatus() == 1) {
				MOJApplication app = (MOJApplication) context;
				String id = obj.getDeviceId();
				
				DeviceRecord item = app.findRendererItem();

				// Only a status event for the currently selected renderer marks the subscription
				// dirty.
				if(item == null || item.session.getDeviceId() == null || !item.session.getDeviceId().equals(id))
					return;
				
				dirty = true;
			}
		}
	}

	public String getCurrentUri() {
		return currentUri;
	}

	public int getChangeCount() {
		return playState == PlayState_Start && currentUri != null ? changeCount : 0;
	}

	public void setMetadata(String metadata) {
		this.metadata = metadata;
	}
	
	public void setCurrentUri(String uri) {
		// Only a new non-null URI increments the count: from 0, setting a gives 1, a again keeps
		// 1, then null followed by a gives 2.
		if(uri != null && !uri.equals(currentUri))
			changeCount++;
		
		currentUri = uri;

		publishSnapshot();
	}

	@Override
	public void run() {
		DeviceRecord previousItem = null;
		int stage1 = 0;
		
		networkMonitor.addListener(this);
		controller.addListener(this);
		
		while (!isStopped()) {
			DeviceRecord currentItem = null;
			
			currentItem = ((MOJApplication) context).findRendererItem();
			
			// A failed subscribe leaves previousItem null, so the next pass tries again.
			if(currentItem == null || previousItem == null || !currentItem.session.getUdn().equals(previousItem.session.getUdn()) || dirty == true) {
				if(previousItem != null) {
					boolean ok = !previousItem.session.hasDeviceCap("MC_DMRNOVOL");
					controller.unsubscribeEvents(ok);
				}
				if(currentItem != null) {
					String server = currentItem.session.getDmrUdn();
					boolean ok = !currentItem.session.hasDeviceCap("MC_DMRNOVOL");
					int result = controller.subscribeDevice(server, ok);
					previousItem = result == 0 ? currentItem : null;
					dirty = false;
				} else
					previousItem = currentItem;
			}

			if(previousItem != null) {
				String name = previousItem.session.getDmrUdn();
				// A null from findDevice counts as a miss; any hit resets the count, and stop is
				// reported from the third consecutive miss on.
				int result = controller.findDevice(name) == null ? 1 : 0;
				
				if(result == 0) {
					stage1 = 0;
					setPlayState(PlayState_Start);
				} else
					stage1++;
				
				if(stage1 >= 3)
					setPlayState(PlayState_Stop);
			}
			
			sleepUnlessStopped(7000);
		}
		
		networkMonitor.removeListener(this);
		controller.removeListener(this);
		
		if(previousItem != null) {
			boolean ok = !previousItem.session.hasDeviceCap("MC_DMRNOVOL");
			controller.unsubscribeEvents(ok);
		}
		
		setPlayState(PlayState_Stop);
	}
}
