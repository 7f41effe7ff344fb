/*
 * Reports to one StateListener whether a presentation display output is connected, combining
 * MediaRouter route callbacks, a polling Handler and HDMI_PLUGGED broadcasts inside HdmiDetector.
 * start() only builds the detector, which looks up the MediaRouter. isHdmiConnected() then runs
 * the detector's start, which registers the callbacks and receiver and begins polling.
 * isHdmiActive() runs its stop, which undoes them, and each returns true whenever a detector
 * exists. Every trigger funnels into updateConnection, which recomputes the state and notifies the
 * listener.
 */
package app.device2;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaRouter;
import android.media.MediaRouter.RouteInfo;
import android.media.MediaRouter.SimpleCallback;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Display;

public class DigitalOutMonitor {
	
	public static interface StateListener {
		public void onConnectionChanged(boolean hasConnection);
	}
	
	private class FallbackChecker {
		public boolean isConnected() {
			throw null;
		}
		public boolean isAvailable() {
			throw null;
		}
	}
	
	private class HdmiDetector {
		  private MediaRouter router = null;
		  private int pollIntervalMs = 1000;
		  
		  /**
		   * stopPolling sets this to true, and each pending poll message checks it before doing
		   * anything.
		   */
		  private boolean pollingStopped = true;
		  
		  /**
		   * Holds the last HDMI_PLUGGED state extra, which lets routes without a usable display
		   * count as connected.
		   */
		  private boolean hdmiPlugged = false;
		  private Handler pollHandler = null;
		  private HdmiReceiver receiver = null;
		  
		  /**
		   * Holds the last reported result, which updateConnection compares against to drop
		   * repeated false reports.
		   */
		  private boolean connected = false;
		  
		  private final SimpleCallback routeCallback = new SimpleCallback() {
		      @Override
		      public void onRouteSelected(MediaRouter router, int type, RouteInfo info) {
		          if ((type & MediaRouter.ROUTE_TYPE_LIVE_AUDIO) != 0
		                  || (type & MediaRouter.ROUTE_TYPE_LIVE_VIDEO) != 0) {
		        	  updateConnection();
		          }
		      }

		      @Override
		      public void onRouteRemoved(MediaRouter router, RouteInfo info) {
		    	  updateConnection();
		      }

		      @Override
		      public void onRoutePresentationDisplayChanged(MediaRouter router, RouteInfo info) {
		    	  updateConnection();
		      }
		  };
		  
		  // Returns true when the listener was notified.
		  private boolean updateConnection() {
			  // Rules: when not enabled the result is false, and with no router it is true.
			  // Otherwise the first route with a presentation display gives true, and a route with
			  // no info or no display gives true only while hdmiPlugged is set.
			  boolean connected = false;
			  
			  if(enabled == false) {
				  connected = false;
			  } else if(router == null) {
				  connected = true;
			  } else {
				  for(int i = 0; i < router.getRouteCount(); i++) {
					  RouteInfo info = router.getRouteAt(i);
					  if(info == null) {
						  if(hdmiPlugged) {
							  connected = true;
						  }
						  continue;
					  }
					  
					  Display display = info.getPresentationDisplay();
					  if(display == null) {
						  if(hdmiPlugged) {
							  connected = true;
						  }
						  continue;
					  }	
					  
					  if(isDisconnected(display)) {
						  if(hdmiPlugged) {
							  connected = true;
						  }
						  continue;
					  }
					  connected = true;
					  break;
				  }
			  }
			  
			  // Only a false that follows a false is dropped. A true is reported every time, so
			  // while connected the listener hears true again on each one-second poll.
			  if(connected == false && connected == this.connected) return false;
			  
			  notifyListener(connected);
			  this.connected = connected;
			  return true;
		  }
		  
		  private void notifyListener(boolean connected) {
			  if(listener != null) {
				  listener.onConnectionChanged(connected);
			  }
		  }
		  
		  private void startPolling() {
			  // The no-argument Handler binds to the calling thread's Looper, so this must run on
			  // a thread that has one. Each message reschedules itself pollIntervalMs later.
			  pollHandler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					if(pollingStopped) return;
					
					  updateConnection();
					  
					  sendEmptyMessageDelayed(1, pollIntervalMs);
				}
			  };
		      pollingStopped = false;
		      pollHandler.sendEmptyMessage(1);
		  }
		  
		  private void stopPolling() {
			  // Dropping the reference does not remove a queued message; the flag is what makes
			  // the next message return without rescheduling.
			  pollingStopped = true;
			  pollHandler = null;
		  }

		  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
		  public HdmiDetector() {
				  router = (MediaRouter) context.getSystemService(Context.MEDIA_ROUTER_SERVICE);
		  }
		  
		  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
		  public boolean isDisconnected(Display display) {
			  return display == null;
		  }
		  
		  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
		  public boolean start() {
			  MediaRouter router = this.router;
			  // Without a router nothing is registered and polling never starts, yet true is still
			  // returned.
			  if(router == null) return true;
			  
		      router.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, routeCallback);
			  this.router.addCallback(MediaRouter.ROUTE_TYPE_LIVE_AUDIO, routeCallback);
		  
		      startPolling();		      

		      receiver = new HdmiReceiver();
		      IntentFilter filter = new IntentFilter();
		      filter.addAction("android.intent.action.HDMI_PLUGGED");
		        
		      context.registerReceiver(receiver, filter);
              return true;
		  }
		  
		  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
		  public boolean stop() {
			  MediaRouter router = this.router;
			  if(router != null) {
			      router.removeCallback(routeCallback);
			  }
		  
		      stopPolling();
		  
		      if(receiver != null) {
		    	  context.unregisterReceiver(receiver);
		    	  
		    	  receiver = null;
		      }
			  // Reset so that after a later start, routes without a display do not count as
			  // connected until a new plugged broadcast arrives.
			  hdmiPlugged = false;
              return true;
		  }
		  
		  private class HdmiReceiver extends BroadcastReceiver {
			  private String action = "android.intent.action.HDMI_PLUGGED";
			  
			@Override
			public void onReceive(Context context, Intent intent) {
			    if(intent.getAction().equals(this.action)) {
				    // The extra defaults to false, so a broadcast without it reads as unplugged.
				    boolean plugged = intent.getBooleanExtra("state", false);
				    if(plugged) {
				    	hdmiPlugged = true;
				    } else {
				    	hdmiPlugged = false;
				    }
				}
			}
		  }
	}
	
	private Context context;
	private FallbackChecker fallback = null;
	private HdmiDetector hdmiDetector = null;
	private boolean enabled = true;
	private StateListener listener = null;
	
	public DigitalOutMonitor(Context context) {
		this.context = context;
	}
	
	public void start() {
		hdmiDetector = new HdmiDetector();
	}
	
	public void setListener(StateListener listener) {
		this.listener = listener;
	}

	public boolean isHdmiConnected() {
		if(hdmiDetector != null) {
			return hdmiDetector.start();
		}
		if(fallback != null) {
			return fallback.isConnected();
		}
		return false;
	}

	public boolean isHdmiActive() {
		if(hdmiDetector != null) {
			return hdmiDetector.stop();
		}
		if(fallback != null) {
			return fallback.isAvailable();
		}
		return false;
	}
}
