/*
 * Holds one device's P2P connection state, keyed by name. P2pManager updates it from connect
 * calls, API callbacks and events, and callers poll it. The flags and error code are volatile so
 * readers on other threads see the latest writes.
 */
package app.p2p;

import java.io.Serializable;
import java.util.Date;

public class P2pSession implements Serializable {
	/**
	 * sessionId and connectionId start at -1, the value P2pManager treats as unassigned.
	 */
	private int sessionId = -1;
	private String name = null;
	private String host = null;
	private String path = null;
	private volatile boolean alive = true;
	/**
	 * ready and streaming start true; connect sets both false before a request, and a result sets
	 * ready back to true.
	 */
	private volatile boolean ready = true;
	private volatile boolean streaming = true;
	private volatile String errorCode = null;
	private volatile int connectionId = -1;
	private Date requestTime = null;
	private Date connectTime = null;

	public Date getConnectTime() {
		return connectTime;
	}

	public enum SessionState {
		INITIALIZED, CONNECTED, NOT_ESTABLISHED
	}

	private SessionState state = SessionState.INITIALIZED;

	public String getErrorCode() {
		return errorCode;
	}

	public Date getRequestTime() {
		return requestTime;
	}

	public P2pSession(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public SessionState getState() {
		return state;
	}

	public int getSessionId() {
		return sessionId;
	}

	public int getConnectionId() {
		return connectionId;
	}

	/**
	 * Returns every field except name to its initial value, so a reused entry starts like a new
	 * one.
	 */
	public void reset() {
		this.sessionId = -1;
		this.host = null;
		this.path = null;
		this.alive = true;
		this.ready = true;
		this.streaming = true;
		this.errorCode = null;
		this.connectionId = -1;
		this.requestTime = null;
		this.connectTime = null;
		this.state = SessionState.INITIALIZED;
	}

	public boolean isReady() {
		return ready;
	}

	public boolean isStreaming() {
		return streaming;
	}

	/**
	 * Only the CONNECTED state counts; INITIALIZED and NOT_ESTABLISHED both read as not connected.
	 */
	public boolean isConnected() {
		return state == SessionState.CONNECTED;
	}

	public boolean isAlive() {
		return alive;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public void setConnectTime(Date connectTime) {
		this.connectTime = connectTime;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public void setStreaming(boolean streaming) {
		this.streaming = streaming;
	}

	public void setRequestTime(Date requestTime) {
		this.requestTime = requestTime;
	}

	public void setAlive(boolean alive) {
		this.alive = alive;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setState(SessionState state) {
		this.state = state;
	}

	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setConnectionId(int connectionId) {
		this.connectionId = connectionId;
	}
}
