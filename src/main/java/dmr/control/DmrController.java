/*
 * Drives a DLNA media renderer on behalf of a page: it starts and stops playback, reads the
 * renderer's current object, and sends pause, stop, play, mute, volume, seek and skip requests. A
 * StatePollThread created by start() watches the renderer, and its change-count snapshots reach
 * registered IdListeners through a Handler. The state field gates requests: start() sets
 * initialized, a successful PlaybackStartTask sets ready, a finished StopPlaybackTask sets
 * initialized again, and release() sets invalid, where most calls and pending callbacks return
 * without reporting anything. Controller calls run in AsyncTask subclasses whose results come back
 * as a status string and a ten-digit code.
 */
package dmr.control;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import app.device2.DeviceRecord;
import app.dlna.control.DlnaManager;
import app.dlna.control3.DmpPlaybackController;
import app.log.Logger;
import app.parse.ConnectionState;
import app.parse.MediaItem;
import app.ui.AppUtils;
import com.zennolor.avc.diga.main.MOJApplication;

import java.util.ArrayList;
import java.util.LinkedList;

public class DmrController {
	/**
	 * Only isPlaying() is visible to callers. The volume, mute and seek calls below accept
	 * STATE_READY alone.
	 */
	private static final int STATE_INITIALIZED = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_INVALID = 2;

	private Context context;
	
	private Activity activity = null;
	private StatePollThread poller = null;
	/**
	 * Starts invalid, so requests made before start() return silently.
	 */
	private int state = STATE_INVALID;
	/**
	 * Chapter ids and capability flags from the last successful start; skipRenderer refuses to run
	 * while ids is null.
	 */
	private ArrayList<Integer> ids = null;
	private int flags = 0;
	
	/**
	 * Filled by RequestCallback: resultCode holds the task's asynchronous value, status is copied
	 * only for 1 to 3, and playState holds the poller's change count.
	 */
	public class Result {
		public int resultCode;
		public int status;
		public int arg1, arg2;
		public int playState;
		
		public Result() {
		}
	}

	public interface ResultListener {
		void onComplete(ConnectionState request, ConnectionState target, int resultCode, int flags);
	}
	
	public interface Listener {
		void onFinished(ConnectionState request, int resultCode, Object result);
	}
	
	/**
	 * Receives a status of "success" or "error", a ten-digit result code, the original request
	 * and, from getRendererCurrentObject only, the resolved object.
	 */
	public interface Callback {
		void onResult(Object... args);
	}
	
	/**
	 * Receives the poller's change count, which is 0 whenever the renderer is stopped or has no
	 * current URI.
	 */
	public interface IdListener {
		void onIdChanged(int id);
	}
	
	/**
	 * Passed through PlaybackStartTask as its user object so StartCallback can answer the right
	 * listener with the right target.
	 */
	private class RequestState {
		ConnectionState request;
		ConnectionState target;
		ResultListener callback;
	}
	
	/**
	 * User object for StopPlaybackTask and MediaInfoTask, pairing the request with the listener to
	 * answer.
	 */
	private class PendingRequest {
		ConnectionState request;
		Listener listener;
	}

	/**
	 * Cleared by release(), so callers must add their listeners again after onResume().
	 */
	private LinkedList<IdListener> listeners;
	
	public DmrController(Context context) {
		listeners = new LinkedList<IdListener>();
		this.context = context;
	}
	
	private void startPoller() {
		// The no-argument Handler binds to the calling thread's Looper, so start() must run on a
		// thread that has one, and snapshots posted from the poller are handled on that thread.
		StateHandler handler = new StateHandler();
		poller = new StatePollThread(context, handler);
		poller.start();
	}

	private void stopPoller() {
		if(poller != null) {
			poller.shutdown();
			poller = null;
		}
	}
	
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public boolean isPlaying() {
		return state == STATE_READY;
	}
	
	public void start() {
		startPoller();
		state = STATE_INITIALIZED;
	}
	
	/** Starts polling the renderer when the page is shown again. */
	public void onResume() {
		start();
	}

	/** Stops polling the renderer and drops the listeners. */
	public void onPause() {
		release();
	}

	public void release() {
		// Set before the poller stops, so the final stop snapshot and any task callbacks still in
		// flight are dropped by their invalid-state checks.
		state = STATE_INVALID;
		stopPoller();
		listeners.clear();
	}
	
	public class StopCallback implements StopPlaybackTask.StopPlaybackTaskCallback {
		@Override
		public void onResult(int resultCode, Object user) {
			// A release() while the task ran discards the result without notifying the listener.
			if(state == STATE_INVALID)
				return;
			
			PendingRequest pending = (PendingRequest) user;
			ConnectionState request = pending.request;
			Listener listener = pending.listener;
			
			if(listener != null)
				listener.onFinished(request, resultCode, null);
			
			// Leaving ready makes the transport calls report 3000000012 until playback starts
			// again.
			state = STATE_INITIALIZED;
		}
	}
	
	public class RequestCallback implements MediaInfoTask.MediaInfoTaskCallback {
		@Override
		public void onResult(int resultCode, int asynchronous, int status,
				int arg1, int arg2, Object user) {
			if(state == STATE_INVALID)
				return;
			
			PendingRequest pending = (PendingRequest) user;
			ConnectionState request = pending.request;
			Listener listener = pending.listener;
			Result result = new Result();
			
			// The task's asynchronous value, not its resultCode argument, is what
			// Result.resultCode reports.
			result.resultCode = asynchronous;
			
			// Status values outside 1 to 3 leave result.status at its default of 0.
			switch(status) {
			case 1:		result.status = 1;		break;
			case 2:		result.status = 2;		break;
			case 3:		result.status = 3;		break;
			}
			
			result.arg1 = arg1;
			result.arg2 = arg2;
			
			// Without a poller the outcome becomes code 10 with playState 0; otherwise playState
			// carries the current change count.
			if(poller == null)
				resultCode = 10;
			else
				result.playState = poller.getChangeCount();
			
			// listener is dereferenced without a check, so getRendererInfo needs a non-null
			// listener.
			listener.onFinished(request, resultCode, result);
		}
	}
	
	private class StateHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			// Snapshots that arrive after release() are ignored.
			if(state == STATE_INVALID)
				return;
			
			StatePollThread.Snapshot data = (StatePollThread.Snapshot) message.obj;
			Logger.e(activity, "TEST", "currentInputObjectId = " + data.id);
			for(IdListener listener : listeners) {
				listener.onIdChanged(data.id);
			}
		}
		
	}
	
	public void addListener(IdListener listener) {
		// Registration is refused while invalid, so listeners added before start() are not kept.
		if(state == STATE_INVALID)
			return;
		
		if(listener == null || listeners.contains(listener) == true)
			return;
		
		listeners.add(listener);
		
		// A new listener gets the current change count at once instead of waiting for the next
		// change.
		if(poller != null)
			listener.onIdChanged(poller.getChangeCount());
	}
	
	public void removeListener(IdListener listener) {
		listeners.remove(listener);
	}

	/** Same as addListener(), under the name the page bridge uses. */
	public void addInfoChangeListener(IdListener listener) {
		addListener(listener);
	}

	/** Same as removeListener(), under the name the page bridge uses. */
	public void removeInfoChangeListener(IdListener listener) {
		removeListener(listener);
	}
	
	private class StartCallback implements PlaybackStartTask.ResultCallback {
		@Override
		public void onResult(int resultCode, ArrayList<Integer> ids, int flags, Object user) {
			if(state == STATE_INVALID)
				return;
			
			// This local shadows the controller's state field, hence the qualified
			// DmrController.this.state below.
			RequestState state = (RequestState) user;
			ConnectionState request = state.request;
			ConnectionState target = state.target;
			ResultListener callback = state.callback;
			
			// Only a zero code moves to ready, keeps the screen on through the activity given to
			// setActivity(), and stores the chapter ids and capability flags; the listener hears
			// the outcome either way.
			if(resultCode == 0) {
				DmrController.this.state = STATE_READY;
				activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				DmrController.this.ids = ids;
				DmrController.this.flags = flags;
			}
			
			callback.onComplete(request, target, resultCode, flags);
		}
	}

	/**
	 * Answers through listener.onComplete with the start task's code, or at once with 2 when no
	 * renderer is selected, 3 when the item's source device is unknown, 10 without a poller, or 8
	 * when nothing is playing.
	 */
	public void startRenderer(MediaItem item, ConnectionState request, ResultListener listener) {
		if(state == STATE_INVALID)
			return;

		DeviceRecord current = ((MOJApplication) context).findRendererItem();
		if(current == null) {
			listener.onComplete(request, null, 2, 0);
			return;
		}
		
		int error;
		
		// With an item, the source device is looked up from the request's deviceId16 entry and the
		// item is started in mode 0 with the request itself as target.
		if(item != null) {
			String id = request.get("deviceId16");
			DeviceRecord found = ((MOJApplication) context).findItemById(id);
			
			if(found != null) {
				RequestState callback = new RequestState();
				callback.request = request;
				callback.target = request;
				callback.callback = listener;
				
				StartCallback task = new StartCallback();

				PlaybackStartTask runner = new PlaybackStartTask(context, 0, request, item, current, found, callback, task);
				runner.execute();
				return;
			}
			
			error = 3;
		} else if(poller == null) {
			error = 10;
		} else {
			String metadata = poller.getMetadata();
			String currentUri = poller.getCurrentUri();
			
			ConnectionState parsed = null;
			if(currentUri != null)
				parsed = new ConnectionState(currentUri);
			
			if(parsed != null) {
				RequestState callback = new RequestState();
				callback.request = request;
				callback.target = parsed;
				callback.callback = listener;
				
				StartCallback task = new StartCallback();

				PlaybackStartTask runner = new PlaybackStartTask(context, 1, parsed, current, metadata, callback, task);
				runner.execute();
				return;
			}
			
			error = 8;
		}
		
		listener.onComplete(request, null, error, 0);
	}

	public void finishRenderer(ConnectionState request, Listener listener) {
		// Runs in ready and in invalid state; in initialized state it reports code 8 at once
		// without starting a task.
		if(state != STATE_READY && state != STATE_INVALID) {
			listener.onFinished(request, 8, null);
			return;
		}
		
		// Clears the keep-screen-on flag that StartCallback set; activity must already be set.
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		StopCallback callback = new StopCallback();
		
		PendingRequest pending = new PendingRequest();
		pending.request = request;
		pending.listener = listener;
		
		StopPlaybackTask runner = new StopPlaybackTask(context, pending, callback);
		runner.execute();
	}

	/**
	 * Checks run in this order, each with its own code: no renderer, renderer without UDN, no
	 * poller, no current URI; on success the fourth callback argument is the current URI parsed as
	 * a ConnectionState.
	 */
	public void getRendererCurrentObject(ConnectionState request, Callback callback) {
		if(state == STATE_INVALID)
			return;

		DeviceRecord current = ((MOJApplication) context).findRendererItem();
		if(current == null) {
			callback.onResult("error",
					"3000000007", request, null);
			return;
		}
		
		if(current.session.getUdn() == null) {
			callback.onResult("error",
					"3500000001", request, null);
			return;
		}
		
		if(poller == null) {
			callback.onResult("error",
					"3000000002", request, null);
			return;
		}
		
		String currentUri = poller.getCurrentUri();
		
		ConnectionState result = null;
		if(currentUri != null)
			result = new ConnectionState(currentUri);
		
		if(result == null) {
			callback.onResult("error",
					"3000000012", request, null);
			return;
		}
		
		callback.onResult("success",
				"0000000000", request, result);
	}
	
	public void getRendererInfo(ConnectionState request, Listener listener) {
		if(state == STATE_INVALID)
			return;

		RequestCallback callback = new RequestCallback();
		
		PendingRequest pending = new PendingRequest();
		pending.request = request;
		pending.listener = listener;
		
		MediaInfoTask runner = new MediaInfoTask(context, pending, callback);
		runner.execute();
	}
	
	public void pauseRenderer(ConnectionState request, Callback callback) {
		if(state == STATE_INVALID)
			return;
		
		if(state != STATE_READY) {
			callback.onResult("error",
					"3000000012", request);
			return;
		}
		
		if((flags | 1) == 0) {
			callback.onResult("error",
					"3500000001", request);
			return;
		}
		
		// The request and callback travel through execute() arguments into the task's own fields;
		// when doInBackground returns before assigning callback, because the controller was
		// released or the argument count differs, onPostExecute reports nothing.
		AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>() {
			ConnectionState item;
			Callback callback;
			String status;
			String resultCode;
			
			@Override
			protected Void doInBackground(Object... args) {
				if(state == STATE_INVALID)
					return null;

				if(args.length != 2) {
					status = "error";
					resultCode = "3000000002";
					return null;
				}
				
				item = (ConnectionState) args[0];
				callback = (Callback) args[1];

				DlnaManager controller = ((MOJApplication) context).getDlnaManager();
				
				// A non-negative result counts as success; any negative value becomes 3000000011.
				int result = controller.getDmrPosition();
				
				if(result >= 0) {
					status = "success";
					resultCode = "0000000000";
				} else {
					status = "error";
					resultCode = "3000000011";
				}
				
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				
				if(callback == null)
					return;
				
				callback.onResult(status, resultCode, item);
			}
		};
		
		// Argument order must match the casts in doInBackground: request first, then callback.
		task.execute(request, callback);
	}
	
	public void stopRenderer(ConnectionState request, Callback callback) {
		if(state == STATE_INVALID)
			return;
		
		if(state != STATE_READY) {
			callback.onResult("error",
					"3000000012", request);
			return;
		}
		
		// Same task pattern as pauseRenderer, here calling resetDmr.
		AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>() {
			ConnectionState item;
			Callback callback;
			String status;
			String resultCode;
			
			@Override
			protected Void doInBackground(Object... args) {
				if(state == STATE_INVALID)
					return null;

				if(args.length != 2) {
					status = "error";
					resultCode = "3000000002";
					return null;
				}
				
				item = (ConnectionState) args[0];
				callback = (Callback) args[1];
				
				DlnaManager controller = ((MOJApplication) context).getDlnaManager();
				
				int result = controller.resetDmr();
				
				if(result >= 0) {
					status = "success";
					resultCode = "0000000000";
				} else {
					status = "error";
					resultCode = "3000000011";
				}
				
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				
				if(callback == null)
					return;
				
				callback.onResult(status, resultCode, item);
			}
		};
		
		task.execute(request, callback);
	}
	
	public void playRenderer(ConnectionState request, Callback callback) {
		if(state == STATE_INVALID)
			return;
		
		if(state != STATE_READY) {
			callback.onResult("error",
					"3000000012", request);
			return;
		}
		
		if((flags | 1) == 0) {
			callback.onResult("error",
					"3500000001", request);
			return;
		}
		
		AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>() {
			ConnectionState item;
			Callback callback;
			String status;
			String resultCode;
			
			@Override
			protected Void doInBackground(Object... args) {
				if(state == STATE_INVALID)
					return null;

				if(args.length != 2) {
					status = "error";
					resultCode = "3000000002";
					return null;
				}
				
				item = (ConnectionState) args[0];
				callback = (Callback) args[1];
				
				DlnaManager controller = ((MOJApplication) context).getDlnaManager();

				int result = controller.getDmrDuration();
				
				if(result >= 0) {
					status = "success";
					resultCode = "0000000000";
				} else {
					status = "error";
					// A result of -705 gets its own code 3000000013; other negative values map to
					// 3000000011.
					resultCode = result == -705 ? "3000000013" : "3000000011";
				}
				
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				
				if(callback == null)
					return;
				
				callback.onResult(status, resultCode, item);
			}
		};
		
		task.execute(request, callback);
	}
	
	/**
	 * It does not check for ready state, only for a selected renderer with a UDN and a running
	 * poller; the flag is validated first, so a flag other than 0 or 1 reports 1000000002 even
	 * without a renderer.
	 */
	public void setMuteForUser(int muteFlag, ConnectionState request, Callback callback) {
		if(state == STATE_INVALID)
			return;
		
		if(muteFlag != 0 && muteFlag != 1) {
			callback.onResult("error",
					"1000000002", request);
			return;
		}
		
		DeviceRecord current = ((MOJApplication) context).findRendererItem();
		if(current == null) {
			callback.onResult("error",
					"3000000007", request);
			return;
		}
		
		String uDN = current.session.getUdn();
		if(uDN == null) {
			callback.onResult("error",
					"3500000001", request);
			return;
		}
		
		if(poller == null) {
			callback.onResult("error",
					"3000000002", request);
			return;
		}
		
		AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>() {
			ConnectionState item;
			Callback callback;
			String status;
			String resultCode;
			
			@Override
			protected Void doInBackground(Object... args) {
				if(state == STATE_INVALID)
					return null;

				if(args.length != 4) {
					status = "error";
					resultCode = "3000000002";
					return null;
				}
				
				Integer mute = (Integer) args[0];
				String uDN = (String) args[1];
				item = (ConnectionState) args[2];
				callback = (Callback) args[3];

				DlnaManager controller = ((MOJApplication) context).getDlnaManager();
				
				int result = controller.setNrcValue(uDN, mute);
				
				if(result >= 0) {
					status = "success";
					resultCode = "0000000000";
				} else {
					status = "error";
					resultCode = "3000000011";
				}
				
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				
				if(callback == null)
					return;
				
				callback.onResult(status, resultCode, item);
			}
		};
		
		// The UDN read here is passed into the task, and the int flag is boxed to the Integer that
		// doInBackground casts back.
		task.execute(muteFlag, uDN, request, callback);
	}
	
	public void setRendererMute(int muteFlag, ConnectionState request, Callback callback) {
		if(state == STATE_INVALID)
			return;

		if(state != STATE_READY) {
			callback.onResult("error",
					"3000000012", request);
			return;
		}
		
		if((flags | 8) == 0) {
			callback.onResult("error",
					"3500000001", request);
			return;
		}
		
		AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>() {
			ConnectionState item;
			Callback callback;
			String status;
			String resultCode;
			
			@Override
			protected Void doInBackground(Object... args) {
				if(state == STATE_INVALID)
					return null;

				if(args.length != 3) {
					status = "error";
					resultCode = "3000000002";
					return null;
				}
				
				// The mute flag passed to execute() is read back here as channel and handed to
				// getDmrTrack.
				Integer channel = (Integer) args[0];
				item = (ConnectionState) args[1];
				callback = (Callback) args[2];

				DlnaManager controller = ((MOJApplication) context).getDlnaManager();
				
				int result = controller.getDmrTrack(channel);
				
				if(result >= 0) {
					status = "success";
					resultCode = "0000000000";
				} else {
					status = "error";
					resultCode = "3000000011";
				}
				
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				
				if(callback == null)
					return;
				
				callback.onResult(status, resultCode, item);
			}
		};
		
		task.execute(muteFlag, request, callback);
	}
	
	/**
	 * Returns -1 for text that is not a decimal integer, a value the 0 to 100 check rejects.
	 */
	private static int parseVolume(String volume) {
		try {
			return Integer.parseInt(volume);
		} catch(NumberFormatException e) {
			return -1;
		}
	}
	
	public void setRendererVolume(final String volume, ConnectionState request, Callback callback) {
		if(state == STATE_INVALID)
			return;
		
		if(state != STATE_READY) {
			callback.onResult("error",
					"3000000012", request);
			return;
		}
		
		if((flags | 8) == 0) {
			callback.onResult("error",
					"3500000001", request);
			return;
		}
		
		// The volume must be a decimal string from 0 to 100 inclusive. Null or out-of-range values
		// report 1000000002 before any task starts, as do non-numeric values.
		if(volume == null || parseVolume(volume) < 0 || parseVolume(volume) > 100) {
			callback.onResult("error",
					"1000000002", request);
			return;
		}
		
		AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>() {
			ConnectionState item;
			Callback callback;
			String status;
			String resultCode;
			
			@Override
			protected Void doInBackground(Object... args) {
				if(state == STATE_INVALID)
					return null;

				if(args.length != 3) {
					status = "error";
					resultCode = "3000000002";
					return null;
				}
				
				String volume = (String) args[0];
				item = (ConnectionState) args[1];
				callback = (Callback) args[2];

				DlnaManager controller = ((MOJApplication) context).getDlnaManager();
				
				// Integer.valueOf cannot throw here, because the caller already parsed this same
				// string into the range 0 to 100.
				int result = controller.setDmrVolume(Integer.valueOf(volume));
				
				if(result >= 0) {
					status = "success";
					resultCode = "0000000000";
				} else {
					status = "error";
					resultCode = "3000000011";
				}
				
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				
				if(callback == null)
					return;
				
				callback.onResult(status, resultCode, item);
			}
		};
		
		task.execute(volume, request, callback);
	}

	/**
	 * The position is a decimal string of whole seconds.
	 */
	public void seekRenderer(String position, ConnectionState request, Callback callback) {
		if(state == STATE_INVALID)
			return;
		
		if(state != STATE_READY) {
			callback.onResult("error",
					"3000000012", request);
			return;
		}
		
		if((flags | 2) == 0) {
			callback.onResult("error",
					"3500000001", request);
			return;
		}
		
		AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>() {
			ConnectionState item;
			Callback callback;
			String status;
			String resultCode;
			
			@Override
			protected Void doInBackground(Object... args) {
				if(state == STATE_INVALID)
					return null;

				if(args.length != 3) {
					status = "error";
					resultCode = "3000000002";
					return null;
				}
				
				String pending = (String) args[0];
				item = (ConnectionState) args[1];
				callback = (Callback) args[2];
				
				// The seconds become milliseconds for AppUtils formatting, so "90" is formatted
				// from 90000 ms; non-numeric text reports 1000000002 from the task, since callback
				// is already assigned.
				try {
					int index = Integer.valueOf(pending);
					pending = AppUtils.formatDurationMillis(index * 1000);
				} catch(Exception e) {
					status = "error";
					resultCode = "1000000002";
					return null;
				}

				DlnaManager controller = ((MOJApplication) context).getDlnaManager();
				
				int result = controller.getDmrStatusFor(String.valueOf(pending));
				
				if(result >= 0) {
					status = "success";
					resultCode = "0000000000";
				} else {
					status = "error";
					resultCode = "3000000011";
				}
				
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				
				if(callback == null)
					return;
				
				callback.onResult(status, resultCode, item);
			}
		};
		
		task.execute(position, request, callback);
	}

	public void skipRenderer(int channel, ConnectionState request, Callback callback) {
		if(state == STATE_INVALID)
			return;
		
		if(state != STATE_READY) {
			callback.onResult("error",
					"3000000012", request);
			return;
		}

		if((flags | 4) == 0) {
			callback.onResult("error",
					"3500000001", request);
			return;
		}
		
		// Chapter ids come from the last successful start; without them a skip reports 3500000001.
		if(ids == null) {
			callback.onResult("error",
					"3500000001", request);
			return;
		}
		
		AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>() {
			ConnectionState item;
			Callback callback;
			String status;
			String resultCode;
			
			@Override
			protected Void doInBackground(Object... args) {
				if(state == STATE_INVALID)
					return null;

				if(args.length != 3) {
					status = "error";
					resultCode = "3000000002";
					return null;
				}
				
				Integer seconds = (Integer) args[0];
				item = (ConnectionState) args[1];
				callback = (Callback) args[2];
				
				String url = null;
				
				DlnaManager controller = ((MOJApplication) context).getDlnaManager();
				url = controller.getRendererUrl();
				
				if(url == null) {
					status = "error";
					resultCode = "3000000011";
					return null;
				}
				
				// The renderer URL string is read as a timecode and reduced to whole seconds as
				// the current position.
				int position = AppUtils.parseTimecodeToMillis(url) / 1000;
				
				// The channel and current position pick a target from the chapter ids; a negative
				// result reports 3000000011, otherwise it is taken as seconds, so 120 is formatted
				// from 120000 ms and sent like a seek.
				int result = DmpPlaybackController.findChapterIndex(seconds, position, ids);
				
				if(result < 0) {
					status = "error";
					resultCode = "3000000011";
					return null;
				}
				
				String pending = AppUtils.formatDurationMillis(result * 1000);

				result = controller.getDmrStatusFor(String.valueOf(pending));
				
				if(result >= 0) {
					status = "success";
					resultCode = "0000000000";
				} else {
					status = "error";
					resultCode = "3000000011";
				}
				
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				
				if(callback == null)
					return;
				
				callback.onResult(status, resultCode, item);
			}
		};
		
		task.execute(channel, request, callback);
	}

}
