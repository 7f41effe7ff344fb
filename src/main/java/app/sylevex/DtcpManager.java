/*
 * Runs a shared initialization state machine for this app's session setup and reports the outcome
 * through callbacks. initializeAsync registers the caller's Context and runs startInit on a new
 * thread under a static lock, so startInit calls are serialized across all instances. startInit
 * answers at once when already initialized, polls while another run is in flight, or marks
 * INITIALIZING and calls startSession. startSession obtains a device id through startAuth and
 * serial and model through startStatus, re-entering itself after each success, then checks the
 * DLNA transfer count. Outcomes go through deliverResult or startDummyInit and are posted to the
 * main looper. release drops a Context and calls reset once none remain.
 */
package app.sylevex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zennolor.avc.diga.main.MOJApplication;

import app.remote.DigaApiClient;

import java.util.LinkedList;

import app.log.Logger;

import app.dlna.control.DlnaManager;

public class DtcpManager {
	private static final String TAG = "a";

	/**
	 * DUMMY_INITIALIZED is the fallback reached when the API client is not connected or a result
	 * fails; startInit accepts it as success only when flag bit 2 is set, and otherwise resets and
	 * starts over.
	 */
	private enum InitState {
		NOT_INITIALIZED, INITIALIZING, DUMMY_INITIALIZED, INITIALIZED
	}

	/**
	 * onResult carries a success flag, and after a failed status login it carries the serial and
	 * model strings in uiId and message; onError replaces onResult whenever the DLNA manager
	 * reports errorCode.
	 */
	public interface InitCallback {
		public void onResult(boolean result, String uiId, String message);
		public void onError();
	}
	
	public interface StateListener {
		public void onStateChanged();
	}

	/**
	 * Sentinel compared with getTransferIndex and getTransferCount; a match turns the outcome into
	 * onError with the state set to DUMMY_INITIALIZED.
	 */
	private final int errorCode = -24;

	private InitState state = InitState.NOT_INITIALIZED;
	
	/**
	 * Plain LinkedLists; addListener and initializeAsync skip entries that are already present, so
	 * each listener or context appears at most once.
	 */
	private LinkedList<StateListener> listeners = null;
	private LinkedList<Context> contexts = null;
	private MOJApplication application = null;
	private DigaApiClient apiClient = null;
	private DlnaManager dlnaManager = null;

	/**
	 * The context must be the MOJApplication object itself, or the cast throws ClassCastException;
	 * the API client and DLNA manager are read from it only once, here.
	 */
	public DtcpManager(Context context) {
		listeners = new LinkedList<StateListener>();
		contexts = new LinkedList<Context>();
		application = (MOJApplication)context;
		apiClient = application.getDigaApiClient();
		dlnaManager = application.getDlnaManager();
	}
	
	/**
	 * Cancels both request kinds that startSession can issue, auth and status.
	 */
	private void stopService() {
		apiClient.cancelAuth();
		apiClient.cancelStatus();
	}

	private void startInit(final int flag, final InitCallback callback) {
		if (state == InitState.INITIALIZED) {
			runOnMainThread(new Runnable() {
				public void run() {
					if (callback != null) {
						callback.onResult(true, null, null);
					}
				}
			});
		} else {
			if (state == InitState.DUMMY_INITIALIZED) {
				// Flag bit 2: a dummy initialization is accepted as success
				if ((flag & 2) == 2) {
					runOnMainThread(new Runnable() {
						public void run() {
							if (callback != null) {
								callback.onResult(true, null, null);
							}
						}
					});
					return;
				}

				// Without bit 2 the dummy state is torn down, so the check below sees
				// NOT_INITIALIZED and a fresh session starts.
				reset();
			}

			if (state == InitState.INITIALIZING) {
				if (callback == null) {
					// In case of no callback, it does not wait.
					return;
				}

				// Another thread's session is in progress: poll every 100 ms, and leave the loop
				// only once state becomes INITIALIZED or DUMMY_INITIALIZED. For example, flag 3
				// gives 3 & 2 = 2, so a dummy result is reported as true; flag 1 gives 0, so it is
				// reported as false.
				while (true) {
					try {
						Thread.sleep(100);
					} catch (Exception e) {
						/* NOP */
					}

					if (state == InitState.INITIALIZED) {
						// As on the other paths, the callback runs on the main thread.
						runOnMainThread(() -> callback.onResult(true, null, null));
						break;
					} else if (state == InitState.DUMMY_INITIALIZED) {
						if ((flag & 2) == 2) {
							runOnMainThread(() -> callback.onResult(true, null, null));
						} else {
							runOnMainThread(() -> callback.onResult(false, null, null));
						}
						break;
					}
				}
			} else {
				// State is set before startSession so that any concurrent startInit takes the
				// polling branch instead of starting a second session.
				state = InitState.INITIALIZING;
				startSession(callback);
			}
			return;
		}
	}

	/**
	 * Reached when the API client is not connected; the state becomes DUMMY_INITIALIZED whether
	 * the callback then gets onError or a successful onResult.
	 */
	private void startDummyInit(final InitCallback callback) {
		if (dlnaManager.getTransferIndex() == errorCode) {
			state = InitState.DUMMY_INITIALIZED;
			runOnMainThread(new Runnable() {
				public void run() {
					if (callback != null) {
						callback.onError();
					}
				}
			});
			return;
		}

		state = InitState.DUMMY_INITIALIZED;
		deliverResult(true, null, null, callback);
	}

	private void startSession(final InitCallback callback) {
		// With no encrypted device id, auth runs first on the main thread. Result 1 re-enters
		// startSession to re-check, and result 2 fails through deliverResult; any other value
		// takes no further action here.
		if (application.getEncDeviceId() == null) {
			runOnMainThread(new Runnable() {
				public void run() {
					apiClient.startAuth(new DigaApiClient.DoneCallback() {
						public void onDone(int result) {
							if (result == 1) {
								startSession(callback);
							} else if (result == 2) {
								deliverResult(false, null, null, callback);
							}
						}
					});
				}
			});
		} else {
			if (!apiClient.isConnected()) {
				startDummyInit(callback);
				return;
			}
			
			String serialNumber = application.getSerialNumber();
			String modelName = application.getModelName();
			if ((serialNumber != null) && (modelName != null)) {
				// With serial and model both known, getTransferCount is called on a new thread,
				// and only a non-error count leads to INITIALIZED.
				new Thread(new Runnable() {
					public void run() {
						if (dlnaManager.getTransferCount() == errorCode) {
							state = InitState.DUMMY_INITIALIZED;
							runOnMainThread(new Runnable() {
								public void run() {
									if (callback != null) {
										callback.onError();
									}
								}
							});
							return;
						}

						state = InitState.INITIALIZED;
						deliverResult(true, null, null, callback);
						return;
					}
				}).start();
			} else {
				// Serial or model is missing, so startStatus is called. Result 1 re-enters
				// startSession, and on result 2 the returned serial and model are forwarded as
				// uiId and message of a failed result.
				runOnMainThread(new Runnable() {
					public void run() {
						apiClient.startStatus(new DigaApiClient.LoginCallback() {
							
							@Override
							public void onLoginResult(int result, String serial, String modle) {
								if (result == 1) {
									startSession(callback);
								} else if (result == 2) {
									deliverResult(false, serial, modle, callback);
								}
							}
						});
					}
				});
			}
		}
	}

	private void deliverResult(final boolean result, final String uiId, final String message,
			final InitCallback callback) {
		// A failed result downgrades the state to DUMMY_INITIALIZED. When the transfer index
		// equals errorCode, onError is reported instead.
		if (!result) {
			if (dlnaManager.getTransferIndex() == errorCode) {
				state = InitState.DUMMY_INITIALIZED;
				runOnMainThread(new Runnable() {
					public void run() {
						if (callback != null) {
							callback.onError();
						}
					}
				});
				return;
			}

			state = InitState.DUMMY_INITIALIZED;
		}
		// A success leaves the state untouched; every caller sets INITIALIZED or DUMMY_INITIALIZED
		// before passing true.
		runOnMainThread(new Runnable() {
			public void run() {
				if (callback != null) {
					callback.onResult(result, uiId, message);
				}
			}
		});
	}

	/**
	 * A new main-looper Handler is created on each call; posted runnables run on the main thread
	 * in the order they were posted.
	 */
	private void runOnMainThread(Runnable action) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(action);
	}

	/**
	 * Cancels pending requests, calls getTransferStatus and ignores its return value, then returns
	 * to NOT_INITIALIZED so the next startInit begins a new session.
	 */
	public void reset() {
		stopService();
		dlnaManager.getTransferStatus();
		state = InitState.NOT_INITIALIZED;
	}

	/**
	 * Static, so it serializes startInit across every DtcpManager instance, not only this one.
	 */
	private static final Object LOCK = new Object();

	public void addListener(StateListener listener) {
		if (listener == null) {
			return;
		}
		
		if (listeners.contains(listener)) {
			return;
		}
		
		listeners.add(listener);
	}
	
	public boolean isInitializing() {
		return (state == InitState.INITIALIZING);
	}
	
	/**
	 * Iterates the listener list on the main thread when the posted runnable runs, not when this
	 * method is called.
	 */
	public void notifyListeners() {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				for (StateListener listener: listeners) {
					listener.onStateChanged();
				}
			}
		});
	}
	
	public void removeListener(StateListener listener) {
		listeners.remove(listener);
	}

	/**
	 * A null context returns without ever invoking the callback. Otherwise the context is recorded
	 * so that release can count remaining users.
	 */
	public void initializeAsync(Context context, final InitCallback callback, final int flag) {
		if (context == null) {
			return;
		}
		
		if (!contexts.contains(context)) {
			contexts.add(context);
		}
		
	    new Thread(new Runnable() {
			public void run() {
				synchronized (LOCK) {
					startInit(flag, callback);
				}
			}
	    }).start();
	}

    // Release connection
	public void release(Context context) {
		if (context == null) {
			return;
		}
		
		if (!contexts.contains(context)) {
			return;
		}
		
		contexts.remove(context);
		// Once the last registered context is released, the event is logged and the session is
		// reset.
		if (contexts.size() == 0) {
Logger.e(application.getApplicationContext(), TAG, "terminateDtcp");
			reset();
		}
	}

}
