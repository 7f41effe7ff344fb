/*
 * Wraps one call into the DLNA connection's P2P interface as a command object. The caller builds a
 * fresh instance, picks the action with setState and fills the inputs that action reads. It then
 * calls execute for the connection commands (1 to 3) or executePlayer for the player commands (4
 * to 17). Each run returns the connection's int result, and some actions also write outputs back
 * into the instance, such as the port or debug info, for the caller to read afterwards.
 */
package app.p2p;

import android.content.Context;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.dlna.dmp.DmpDebugInfo;

import app.dlna.control.ConnectionState;

public class P2pCommand extends ConnectionState {
	// Command types, handled by execute()
	public static final int INITIALIZING = 1;
	public static final int CONNECTING = 2;
	public static final int DISCONNECTING = 3;
	// Command types, handled by executePlayer()
	public static final int CREATING_PLAYER = 4;
	public static final int DESTROYING_PLAYER = 5;
	public static final int SET_PLAYER_PARAMS = 6;
	public static final int SETTING_DOCUMENT_ROOT = 7;
	public static final int SETTING_PLAYLIST_FILE_NAME = 8;
	public static final int GETTING_PORT = 9;
	public static final int SETTING_DATA_SOURCE = 10;
	public static final int READY_TO_PLAY = 11;
	public static final int SEEKING = 12;
	public static final int PAUSING = 13;
	public static final int RESUMING = 14;
	public static final int STOPPING = 15;
	public static final int RELEASING = 16;
	public static final int GET_DEBUG_INFO = 17;

	private String key = null;
	private String title = null;
	private String password = null;
	private byte[] certificate = null;
	private String sessionKey = null;
	private int networkType = 0;
	private String uuid = null;
	private String documentRoot = null;
	private String playlistFileName = null;
	private String tempDir = null;
	private int port = 0;
	private int seekPosition = 0;
	private int mode = 0;
	private int segmentCount = 0;
	/**
	 * secure and enabled start true, so SET_PLAYER_PARAMS and CONNECTING send true unless the
	 * caller sets them false.
	 */
	private boolean secure = true;
	private boolean enabled = true;
	/**
	 * -1 matches the value P2pManager uses for an id that is not assigned, and it is passed
	 * through unchanged to the connect and disconnect calls.
	 */
	private int connectionId = -1;
	private DmpDebugInfo debugInfo = null;

	public P2pCommand(Context context) {
		super();
		// The inherited connection field is taken from the application object, so the Context
		// passed in must be that application; any other Context fails the cast with
		// ClassCastException.
		connection = ((MOJApplication) context).getDlnaConnect();
	}

	public void setDocumentRoot(String documentRoot) {
		this.documentRoot = documentRoot;
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setNetworkType(int networkType) {
		this.networkType = networkType;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setConnectionId(int connectionId) {
		this.connectionId = connectionId;
	}

	public void setTempDir(String tempDir) {
		this.tempDir = tempDir;
	}

	public void setPlaylistFileName(String playlistFileName) {
		this.playlistFileName = playlistFileName;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setSeekPosition(int seekPosition) {
		this.seekPosition = seekPosition;
	}

	public void setSegmentCount(int segmentCount) {
		this.segmentCount = segmentCount;
	}

	public int getMode() {
		return mode;
	}

	public String getKey() {
		return key;
	}

	public byte[] getCertificate() {
		return certificate;
	}

	public String getSessionKey() {
		return sessionKey;
	}

	public String getDocumentRoot() {
		return documentRoot;
	}

	public boolean isSecure() {
		return secure;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public String getTitle() {
		return title;
	}

	public String getPassword() {
		return password;
	}

	public int getNetworkType() {
		return networkType;
	}

	public String getUuid() {
		return uuid;
	}

	public int getConnectionId() {
		return connectionId;
	}

	public String getTempDir() {
		return tempDir;
	}

	public String getPlaylistFileName() {
		return playlistFileName;
	}

	public int getPort() {
		return port;
	}

	public int getSeekPosition() {
		return seekPosition;
	}

	public int getSegmentCount() {
		return segmentCount;
	}

	public int execute() {
		// A state not handled below falls through the switch and returns 0 without touching the
		// connection.
		int result = 0;
		switch (getState()) {
		case INITIALIZING:
			// Initialization reads the key, session key, network type, certificate and temp dir,
			// so all of them must be set before execute is called.
			result = connection.initP2P(getKey(), getSessionKey(),
					getNetworkType(), getCertificate(), getTempDir());
			break;
		case CONNECTING:
			result = connection.connectP2P(getTitle(), getPassword(),
					getNetworkType(), isEnabled(), getConnectionId());
			break;
		case DISCONNECTING:
			result = connection.disconnectP2P(getConnectionId());
			break;
		}
		return result;
	}

	public int executePlayer() {
		// States 1 to 3 are not handled here and likewise return 0 without any call.
		int result = 0;
		switch (getState()) {
		case CREATING_PLAYER:
			result = connection.createP2PPlayer();
			break;
		case DESTROYING_PLAYER:
			result = connection.destroyP2PPlayer();
			break;
		case SET_PLAYER_PARAMS:
			result = connection.setP2PPlayerParams(getUuid(), getMode(),
					getSegmentCount(), isSecure());
			break;
		case SETTING_DOCUMENT_ROOT:
			result = connection.setP2PDocumentRoot(documentRoot);
			break;
		case SETTING_PLAYLIST_FILE_NAME:
			result = connection.setP2PPlaylistFileName(getPlaylistFileName());
			break;
		case GETTING_PORT: {
			// The port is obtained from the connection with 49152 as the argument, then registered
			// with the player. It is stored in this command only when registration returns a
			// non-negative result, so on failure getPort keeps its previous value.
			int socketPort = connection.getSocketPort(49152);
			result = connection.setP2PPort(socketPort);
			if (result >= 0)
				setPort(socketPort);
			break;
		}
		case SETTING_DATA_SOURCE:
			result = connection.setP2PDataSource(getTempDir());
			break;
		case READY_TO_PLAY:
			result = connection.isPreparedP2P();
			break;
		case SEEKING:
			result = connection.setP2PSeek(getSeekPosition());
			break;
		case PAUSING:
			result = connection.setP2PPause();
			break;
		case RESUMING:
			result = connection.setP2PUnPause();
			break;
		case STOPPING:
			result = connection.setP2PStop();
			break;
		case RELEASING:
			result = connection.setP2PRelease();
			break;
		case GET_DEBUG_INFO: {
			// A new DmpDebugInfo is filled in by the connection and kept on this command, and the
			// result is 0 whatever the fill did.
			DmpDebugInfo debugInfo = new DmpDebugInfo();
			connection.getP2PDebugInfo(debugInfo);
			setDebugInfo(debugInfo);
			result = 0;
			break;
		}
		}
		return result;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setDebugInfo(DmpDebugInfo debugInfo) {
		this.debugInfo = debugInfo;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setCertificate(byte[] certificate) {
		this.certificate = certificate;
	}

	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}
}
