/*
 * Drives P2P streaming for named remote devices by issuing P2pCommand calls and tracking each
 * device in a P2pSession, kept in a list shared by all instances. connect starts initialization on
 * first use and later registers a DigaApiClient listener; that listener's callback sends the
 * CONNECTING command. handleEvent then applies the asynchronous init, connect, disconnect and
 * status results to the matching session. Once connected, createPlayer and getStreamUrl set up the
 * local player, which pause, seek, unpause, stop, destroyPlayer and release then drive. Callers
 * poll isReady, isStreaming and getStatusMessage to learn how a connect ended.
 */
package app.p2p;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zennolor.avc.diga.main.MOJApplication;

import app.remote.DigaApiClient;

import app.ui.AppUtils;

import app.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class P2pManager {

	/**
	 * connect moves NOT_INITIALIZED to INITIALIZING, and only a successful initialization result
	 * in handleEvent moves it to INITIALIZED.
	 */
	private enum State {
		NOT_INITIALIZED, INITIALIZING, INITIALIZED
	}

	private static final String LOG_TAG = P2pManager.class.getSimpleName();
	/**
	 * Static, so every P2pManager shares these sessions; a name should have at most one entry,
	 * since every lookup returns the first match.
	 */
	private static CopyOnWriteArrayList<P2pSession> sessions = new CopyOnWriteArrayList<P2pSession>();

	private volatile State state = State.NOT_INITIALIZED;

	/**
	 * Set by getStreamUrl: failedStep is the 1-based step that returned a negative result (0 when
	 * none), and failedResult is that result.
	 */
	private int failedStep = 0;
	private int failedResult = 0;
	/**
	 * Holds the error code built from the latest status-change event on a connected current
	 * session.
	 */
	private volatile String lastCommand = null;

	private String deviceName = null;
	/**
	 * Name given to the latest connect made while initializing; initialization results and status
	 * changes are applied to this session.
	 */
	private String currentSession = null;
	private volatile boolean autoConnect = true;
	private volatile boolean keepAlive = true;
	private volatile String streamUrl = null;
	private volatile boolean networkAvailable = true;
	private volatile boolean playerCreated = true;
	private volatile String lastConnectedSession = null;
	private Context context = null;

	/**
	 * Sets the connection id on the first session whose name matches; with no match nothing
	 * changes.
	 */
	public static void assignConnectionId(int sessionId, String name) {
		P2pSession session = null;
		if (sessions == null || sessions.size() <= 0) {
			return;
		}
		for (int i = 0; i < sessions.size(); i += 1) {
			if (sessions.get(i).getName().equals(name)) {
				session = sessions.get(i);
				session.setConnectionId(sessionId);
				break;
			}
		}
		return;
	}

	/**
	 * Drops every session left NOT_ESTABLISHED by a failed connect or by a disconnect. Matches are
	 * collected first and removed in a second pass, so removals do not disturb the scan.
	 */
	private void removeUnestablished() {
		synchronized (sessions) {
			if (sessions != null && sessions.size() > 0) {
				P2pSession session = null;
				Iterator<P2pSession> iter = sessions.iterator();
				ArrayList<P2pSession> tmp = new ArrayList<P2pSession>();
				while (iter.hasNext()) {
					session = iter.next();
					if (session.getState() == P2pSession.SessionState.NOT_ESTABLISHED) {
						tmp.add(session);
					}
				}
				iter = tmp.iterator();
				while (iter.hasNext()) {
					session = iter.next();
					sessions.remove(session);
				}
			} else {
				return;
			}
		}
	}

	/**
	 * Matches on the session id, not the connection id, against the handle reported by a
	 * disconnect event.
	 */
	private void removeSession(int sessionId) {
		synchronized (sessions) {
			if (sessions == null || sessions.size() <= 0) {
				return;
			}
			for (int i = 0; i < sessions.size(); i += 1) {
				if (sessions.get(i).getSessionId() == sessionId) {
					sessions.remove(i);
					break;
				}
			}
			return;
		}
	}

	public P2pManager(Context context) {
		this.context = context;
	}

	private void registerListener(String id) {
		((MOJApplication) context).getDigaApiClient().addListener(id, callback);
	}

	/**
	 * Returns the session id of the first session with this name, or -1 when no session matches or
	 * its id is still unassigned.
	 */
	private int findConnectionId(String name) {
		P2pSession session = null;
		if (sessions == null || sessions.size() <= 0) {
			return -1;
		}
		for (int i = 0; i < sessions.size(); i += 1) {
			if (sessions.get(i).getName().equals(name)) {
				session = sessions.get(i);
				return session.getSessionId();
			}
		}
		return -1;
	}

	/**
	 * Reports 0 when the active network is mobile, and 1 otherwise, including when there is no
	 * active network or no context.
	 */
	private int detectNetworkType() {
		int networkType = 1;
		if (context != null) {
			ConnectivityManager connectManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connectManager.getActiveNetworkInfo();
			if (info != null) {
				if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
					networkType = 0;
				} else {
					networkType = 1;
				}
			}
		}
		return networkType;
	}

	public void release() {
		P2pCommand command = null;
		command = new P2pCommand(context);
		command.setState(P2pCommand.RELEASING);
		command.executePlayer();
	}

	/**
	 * While initialization is pending, every connect resends the INITIALIZING command; once
	 * initialized, it only registers the listener, whose callback then sends CONNECTING. It always
	 * returns true, and the outcome arrives later through handleEvent and the session flags.
	 */
	public boolean connect(String name) {
		if (state == State.NOT_INITIALIZED)
			state = State.INITIALIZING;
		removeUnestablished();
		if (findByName(name) == null) {
			sessions.add(new P2pSession(name));
		} else {
			// A retry reuses the existing entry but clears the ids, host, path and error left by
			// the last attempt.
			findByName(name).reset();
		}
		findByName(name).setRequestTime(new Date());
		// ready and streaming set to false mark a request in flight; a success or failure later
		// sets ready back to true.
		findByName(name).setReady(false);
		findByName(name).setStreaming(false);
		findByName(name).setErrorCode(null);

		if (state == State.INITIALIZING) {
			P2pCommand command = null;
			this.currentSession = name;
			String boxid = ((MOJApplication) context).getEncDeviceId();
			String key = ((MOJApplication) context).decryptDeviceId(boxid);
			String macaddr = ((MOJApplication) context).getDispDeviceId();
			byte[] certificate = ((MOJApplication) context).getAuthKey();
			// The temp directory lives under the app's files dir; mkdir runs on every call and its
			// result is ignored, since the directory may already exist.
			String tmppath = context.getFilesDir().toString()
					+ "/p2p_tmp";
			File tmpdir = new File(tmppath);
			tmpdir.mkdir();
			command = new P2pCommand(context);
			command.setState(P2pCommand.INITIALIZING);
			command.setKey(key);
			command.setSessionKey(macaddr);
			command.setCertificate(certificate);
			command.setTempDir(tmppath);
			command.setNetworkType(detectNetworkType());
			command.execute();
		} else {
			registerListener(name);
		}
		return true;
	}

	/**
	 * Always returns true. DISCONNECTING is sent only when the session exists, has a connection id
	 * and is not an unconnected request that has already finished. A result of 1 marks the session
	 * not alive until the disconnect event arrives.
	 */
	public boolean disconnect(String name) {
		Logger.debug(LOG_TAG, "requestDisconnectP2P");
		P2pCommand command = null;
		P2pSession session = null;

		command = new P2pCommand(context);
		session = findByName(name);
		if (session == null)
			return true;
		if (session.getState() != P2pSession.SessionState.CONNECTED
				&& session.isReady()) {
			return true;
		}
		if (session.getConnectionId() == -1)
			return true;
		// An assigned session id is preferred over the connection id as the id to disconnect.
		if (findConnectionId(name) != -1) {
			session.setState(P2pSession.SessionState.NOT_ESTABLISHED);
			command.setConnectionId(findConnectionId(name));
		} else {
			if (session.getConnectionId() != -1) {
				command.setConnectionId(session.getConnectionId());
			} else {
				return true;
			}
		}
		command.setState(P2pCommand.DISCONNECTING);
		int result = command.execute();
		if (result == 1) {
			session.setAlive(false);
		}
		return true;
	}

	public void seek(int seekTime) {
		P2pCommand command = null;
		command = new P2pCommand(context);
		command.setState(P2pCommand.SEEKING);
		command.setSeekPosition(seekTime);
		command.executePlayer();
	}

	/**
	 * Configures the player in five ordered steps: parameters, document root, playlist name, port
	 * and data source. It returns the local URL to play, or null at the first step with a negative
	 * result, which it records in failedStep.
	 */
	public String getStreamUrl(String sessionId) {
		int port = 0;
		StringBuilder playlistName = null;

		String docroot = context.getFilesDir().toString()
				+ "/httpd_ts";

		if (((MOJApplication) context).getPlaybackMethod().equals("METHOD2")) {
			playlistName = new StringBuilder(AppUtils.randomAlphanumeric(32))
					.append(".ts");
		} else {
			playlistName = new StringBuilder(AppUtils.randomAlphanumeric(32))
					.append(".m3u8");
		}

		String uuid = ((MOJApplication) context).getInstallUuid().replaceAll("-",
				"");
		int mode = ((MOJApplication) context).getBufferSec();
		// The segment count follows the buffer seconds: 4 or 6 give 2, 9 gives 3, and any other
		// value keeps 2.
		int segment_count = 2;
		switch (mode) {
		case 4:
		case 6:
			segment_count = 2;
			break;
		case 9:
			segment_count = 3;
			break;
		}

		failedStep = 0;
		failedResult = 0;

		P2pCommand command = null;
		command = new P2pCommand(context);
		command.setState(P2pCommand.SET_PLAYER_PARAMS);
		command.setUuid(uuid);
		command.setMode(mode);
		command.setSegmentCount(segment_count);
		if (((MOJApplication) context).isSingleMode() == true) {
			command.setSecure(true);
		} else {
			command.setSecure(false);
		}
		int result = command.executePlayer();
		if (result < 0) {
			failedStep = 1;
			failedResult = result;
			return null;
		}

		command = new P2pCommand(context);
		command.setState(P2pCommand.SETTING_DOCUMENT_ROOT);
		command.setDocumentRoot(docroot);
		result = command.executePlayer();
		if (result < 0) {
			failedStep = 2;
			failedResult = result;
			return null;
		}

		command = new P2pCommand(context);
		command.setState(P2pCommand.SETTING_PLAYLIST_FILE_NAME);
		command.setPlaylistFileName(playlistName.toString());
		result = command.executePlayer();
		if (result < 0) {
			failedStep = 3;
			failedResult = result;
			return null;
		}

		// This command object is reused for the port and data-source steps, and the port step
		// writes the chosen port back into it.
		command.setState(P2pCommand.GETTING_PORT);
		result = command.executePlayer();
		if (result < 0) {
			failedStep = 4;
			failedResult = result;
			return null;
		}
		port = command.getPort();

		command.setState(P2pCommand.SETTING_DATA_SOURCE);
		// The data source travels in the temp-dir field, which here holds the sessionId argument.
		command.setTempDir(sessionId);
		result = command.executePlayer();
		if (result < 0) {
			failedStep = 5;
			failedResult = result;
			return null;
		}
		return String.format(
				new StringBuilder("http://localhost:%d/")
						.append(playlistName).toString(), port);
	}

	public void stop() {
		P2pCommand command = null;
		command = new P2pCommand(context);
		command.setState(P2pCommand.STOPPING);
		command.executePlayer();
	}

	public void unpause() {
		P2pCommand command = null;
		command = new P2pCommand(context);
		command.setState(P2pCommand.RESUMING);
		command.executePlayer();
	}

	/**
	 * clientId 0 means the API request succeeded, so CONNECTING is sent with serviceId as the
	 * title and the httpError argument as the password. Any other clientId ends the attempt with
	 * an error code.
	 */
	private DigaApiClient.ProgressCallback callback = new DigaApiClient.ProgressCallback() {
		@Override
		public void onResult(int clientId, int result, String serviceId,
				String httpError) {
			P2pSession session = null;
			session = findByName(serviceId);
			if (clientId == 0) {
				P2pCommand command = null;
				command = new P2pCommand(context);
				command.setState(P2pCommand.CONNECTING);
				command.setTitle(serviceId);
				command.setPassword(httpError);
				command.setNetworkType(detectNetworkType());
				command.setEnabled(isAuthorized(serviceId));
				command.setConnectionId(findConnectionId(serviceId));
				command.execute();
			} else {
				if (session == null)
					return;
				else
					session.setErrorCode(clientId == 1 ? "3000000006" : clientId == 2 ? "3100000001" : clientId == 3 ? "3110000001"
							: clientId == 4 ? "312" + String.format("%07d", result) : clientId == 5 ? "3130000001" : clientId == 6 ? "3140000001"
									: "3150000001");
				session.setStreaming(false);
				session.setReady(true);
			}
			return;
		}
	};

	/**
	 * The pending API request is cancelled before the disconnect command is sent.
	 */
	public void disconnectSession(String device) {
		((MOJApplication) context).getDigaApiClient().cancel();
		disconnect(device);
	}

	public boolean createPlayer() {
		P2pCommand command = null;
		command = new P2pCommand(context);
		command.setState(P2pCommand.CREATING_PLAYER);
		int result = command.executePlayer();
		if (result < 0)
			return false;
		return true;
	}

	public void removeByName(String name) {
		synchronized (sessions) {
			if (sessions == null || sessions.size() <= 0) {
				return;
			}
			for (int i = 0; i < sessions.size(); i += 1) {
				if (sessions.get(i).getName().equals(name)) {
					sessions.remove(i);
					return;
				}
			}
		}
	}

	public boolean destroyPlayer() {
		P2pCommand command = null;
		command = new P2pCommand(context);
		command.setState(P2pCommand.DESTROYING_PLAYER);
		int result = command.executePlayer();
		if (result < 0)
			return false;
		return true;
	}

	public String getStatusMessage(String name) {
		if (findByName(name) == null)
			return null;
		return findByName(name).getErrorCode();
	}

	public boolean isStreaming(String name) {
		if (findByName(name) == null)
			return false;
		return findByName(name).isStreaming();
	}

	public String getLastCommand() {
		return this.lastCommand;
	}

	public P2pSession findByConnectionId(int connectionId) {
		P2pSession session = null;
		if (sessions == null || sessions.size() <= 0) {
			return null;
		}
		for (int i = 0; i < sessions.size(); i += 1) {
			if (sessions.get(i).getConnectionId() == connectionId) {
				session = sessions.get(i);
				return session;
			}
		}
		return null;
	}

	public P2pSession findByName(String name) {
		P2pSession session = null;
		if (sessions == null || sessions.size() <= 0) {
			return null;
		}
		for (int i = 0; i < sessions.size(); i += 1) {
			if (sessions.get(i).getName().equals(name)) {
				session = sessions.get(i);
				return session;
			}
		}
		return null;
	}

	public int getFailedStep() {
		return this.failedStep;
	}

	public int getFailedResult() {
		return this.failedResult;
	}

	public boolean isConnected(String name) {
		P2pSession session = null;
		session = findByName(name);
		if (session == null)
			return false;
		return session.isConnected();
	}

	/**
	 * An unknown name counts as alive.
	 */
	public boolean isAlive(String name) {
		P2pSession session = null;
		session = findByName(name);
		if (session == null)
			return true;
		return session.isAlive();
	}

	public boolean isAuthorized(String name) {
		// Authorization is the enabled flag of the application's device record with this name.
		if (((MOJApplication) context).findDevice(name).isEnabled())
			return true;
		return false;
	}

	/**
	 * The player counts as prepared only when the check returns a positive value; 0 and negative
	 * values both mean not prepared.
	 */
	public boolean isPrepared() {
		P2pCommand command = null;
		command = new P2pCommand(context);
		command.setState(P2pCommand.READY_TO_PLAY);
		if (command.executePlayer() > 0)
			return true;
		return false;
	}

	public boolean isReady(String name) {
		if (findByName(name) == null) {
			return false;
		}
		return findByName(name).isReady();
	}

	/**
	 * Applies one asynchronous result chosen by the event's value, where code 1 means success. It
	 * returns false only when a connect or initialization result cannot be matched to a session.
	 */
	public boolean handleEvent(int code, P2pEvent event) {
		P2pSession session = null;
		String name = null;
		switch (event.getValue()) {
		case 3: // disconnect result
			session = findByConnectionId(event.getHandle());
			if (code != 1) {
				if (session != null) {
					session.setAlive(true);
				}
				return true;
			}
			// Either way the session is marked alive again; only a successful disconnect removes
			// it from the list.
			if (session != null) {
				session.setAlive(true);
				removeSession(event.getHandle());
			}
			return true;
		case 2: // connect result
			// The handle is looked up as a connection id, then the session is fetched again by its
			// name.
			session = findByConnectionId(event.getHandle());
			if (session == null)
				return false;
			name = session.getName();
			if (name == null)
				return false;
			session = findByName(name);
			if (code == 1) {
				String host = event.getHost();
				String path = event.getPath();
				if (((MOJApplication) context).findSelectedItem().session.getDeviceId()
						.equals(name)) {
					((MOJApplication) context).setIpAddress(path);
				}
				// Only when no session id has been assigned yet does the handle become both the
				// connection id and the session id.
				if (findConnectionId(name) == -1) {
					if (session.getConnectionId() != event.getHandle())
						session.setConnectionId(event.getHandle());
					session.setSessionId(event.getHandle());
				}
				session.setHost(host);
				session.setPath(path);
				session.setState(P2pSession.SessionState.CONNECTED);
				session.setStreaming(true);
				session.setConnectTime(new Date());
				if (session.getRequestTime() != null
						&& session.getConnectTime() != null) {
					// The duration in milliseconds is logged as seconds with three decimals, so
					// 1234 ms logs Connect Time=1.234sec.
					long duration = session.getConnectTime().getTime()
							- findByName(name).getRequestTime().getTime();
					Logger.log(context, LOG_TAG, "Connect Time="
							+ (duration / 1000) + "." + String.format("%03d", duration % 1000)
							+ "sec");
				}
			} else {
				if (session != null) {
					// The error is 4 followed by the event code padded to nine digits, so code 17
					// gives 4000000017.
					session.setErrorCode("4"
							+ String.format("%09d", event.getCode()));
					session.setStreaming(false);
					session.setReady(true);
					session.setState(P2pSession.SessionState.NOT_ESTABLISHED);
				}
				return true;
			}
			session.setReady(true);
			break;
		case 4: // status change of the current session
			// Only status 1 on a connected current session counts here. It records the error code
			// and marks the session NOT_ESTABLISHED, so removeUnestablished clears it on the next
			// connect.
			if (event.getStatus() == 1
					&& findByName(currentSession) != null
					&& findByName(currentSession).getState() == P2pSession.SessionState.CONNECTED) {
				lastCommand = "4"
						+ String.format("%09d", event.getCode());
				if (findByName(currentSession) != null)
					findByName(currentSession).setState(
							P2pSession.SessionState.NOT_ESTABLISHED);
			}
			break;
		case 1: // initialization result
			session = findByName(currentSession);
			if (session == null)
				return false;
			if (code == 1) {
				// Success moves to INITIALIZED and registers the listener for the session that
				// started initialization, which carries its connect forward.
				state = State.INITIALIZED;
				((MOJApplication) context).setSetupMode(true);
				registerListener(currentSession);
			} else {
				session.setErrorCode("4"
						+ String.format("%09d", event.getCode()));
				session.setStreaming(false);
				session.setReady(true);
			}
		}
		return true;
	}

	public void pause() {
		P2pCommand command = null;
		command = new P2pCommand(context);
		command.setState(P2pCommand.PAUSING);
		command.executePlayer();
	}
}
