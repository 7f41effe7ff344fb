/*
 * Carries the fields of one asynchronous P2P result. The inherited int value selects how
 * P2pManager.handleEvent reads it, and handle defaults to -1, the manager's unassigned id.
 */
package app.p2p;

import app.dlna.control.IntHolder;

public class P2pEvent extends IntHolder {
	private int code = 0;
	private int status = 0;
	private int handle = -1;
	private String host = null;
	private String path = null;
	
	public int getCode() {
		return code;
	}
	
	public int getStatus() {
		return status;
	}
	
	public String getHost() {
		return host;
	}
	
	public int getHandle() {
		return handle;
	}
	
	public String getPath() {
		return path;
	}
	
	public void setCode(int code) {
		this.code = code;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	public void setHost(String host) {
		this.host = host;
	}
	
	public void setHandle(int handle) {
		this.handle = handle;
	}
	
	public void setPath(String path) {
		this.path = path;
	}
}
