package app.dlna.control3;

import app.dlna.control.IntHolder;

/**
 * Holds stream values set one by one; of its fields, only session can be read back from this
 * class.
 */
public class StreamParams extends IntHolder {
	private String url = null;
	private String path = null;
	private String host = null;
	private String token = null;
	private String session = null;
	private int status;
	
	public String getSession() {
		return session;
	}

	public void setSession(String session) {
		this.session = session;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
