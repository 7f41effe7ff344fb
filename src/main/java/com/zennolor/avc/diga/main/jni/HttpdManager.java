/*
 * Singleton wrapper around the native HTTP server in the "tvrhttpd" library, which serves a root
 * directory on a local TCP port. Calls must go init, then startServer, then stopServer; the
 * HttpdStatus value enforces this order, and an out-of-order call logs an error and returns false,
 * -1 or null. While the server runs, getHttpdRootUrl builds the loopback URL, and the file helpers
 * create, write and delete files under the root directory through native file handles.
 */
package com.zennolor.avc.diga.main.jni;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import app.log.Logger;

public class HttpdManager {
	
	private static final String TAG = HttpdManager.class.getSimpleName();
	
	private Context mContext = null;
	private String mRootDir = null;
	/**
	 * Holds -1 whenever the server is not running.
	 */
	private int mListeningPort = -1;
	
	private HttpdStatus mHttpdStatus = HttpdStatus.NOT_INITIALIZED;
	
	private static HttpdManager sInstance = new HttpdManager();
	
	public static HttpdManager getInstance() {
		return sInstance; 
	}
	
	private enum HttpdStatus {
		NOT_INITIALIZED,
		STOP,
		RUNNING
	}
	
	private HttpdManager() {
	}
	
	public boolean init(Context context, String rootDir) {
		Logger.debug(TAG, "init");
		
		// Initialization happens once: stopServer only goes back to STOP, so the status never
		// returns to NOT_INITIALIZED.
		if(mHttpdStatus != HttpdStatus.NOT_INITIALIZED) {
			Logger.error(TAG, "Error!! already Initialized.");
			return false;
		}
		
		mContext = context;
		mRootDir = rootDir;
		mHttpdStatus = HttpdStatus.STOP;
		return true;
	}
	
	public boolean startServer() {
		Logger.debug(TAG, "startServer");
		
		if(mHttpdStatus != HttpdStatus.STOP || mContext == null || mRootDir == null) {
			StringBuffer error = new StringBuffer();
			if(mHttpdStatus != HttpdStatus.STOP) {
				error.append("Error!! Httpd is already running or not initialized.");
			}
			else {
				error.append("Error!! mContext or mRootDir is null.");
			}
			Logger.error(TAG, error.toString());
			
			return false;
		}
		
		// 57000 is passed as the default port of the native free-port lookup; the port it returns
		// is the one the server is started on.
		mListeningPort = native_get_emptytcpport(57000);
		boolean res = native_start_httpd(mRootDir, mListeningPort);
		// On failure the status stays STOP, so startServer can be retried.
		if(res) {
			mHttpdStatus = HttpdStatus.RUNNING;
			Logger.debug(TAG, "start httpdServer successfully port = " + mListeningPort);
		}
		else {
			Logger.error(TAG, "start httpdServer failed port = " + mListeningPort);
		}
		return res;
	}
	
	public void stopServer() {
		Logger.debug(TAG, "stopServer");
		
		if(mHttpdStatus != HttpdStatus.RUNNING) {
			Logger.error(TAG, "Error!! Httpd is not started.");
			return;
		}
		
		mListeningPort = -1;
		native_stop_httpd();
		mHttpdStatus = HttpdStatus.STOP;
	}
	
	public String getRootDir() {
		Logger.debug(TAG, "getRootDir " + mRootDir);
		
		// The root directory is available in both the STOP and RUNNING states.
		if(mHttpdStatus == HttpdStatus.NOT_INITIALIZED) {
			Logger.error(TAG, "Error!! Httpd is not started.");
			return null;
		}
		return mRootDir;
	}
	
	public int getListeningPort() {
		Logger.debug(TAG, "getListeningPort " + mListeningPort);

		if(mHttpdStatus != HttpdStatus.RUNNING) {
			Logger.error(TAG, "Error!! Httpd is not started.");
			return -1;
		}
		return mListeningPort;
	}
	
	public String getHttpdRootUrl(){
		StringBuilder buf = new StringBuilder();
		
		String url = "http://";
		buf.append( url );
		
		buf.append("127.0.0.1");
		buf.append( ":" );
		buf.append( getListeningPort() );
		buf.append( "/" );
		
		return new String(buf);
	}
	
	public boolean isRunning(){
		return mHttpdStatus == HttpdStatus.RUNNING;
	}
	
	public int fopen(String filename, String mode){
		return native_httpd_open_file(filename, mode);
	}
	
	public int  fwrite(int fd, byte[] buf, int size){
		return native_httpd_write_file(fd, buf, size);
	}
	
	public void fclose(int fd){
		native_httpd_close_file(fd);
	}

	public void removeDir(String path){
		// The path is appended to the root directory with no separator added, so the caller must
		// supply any separator.
		native_httpd_remove_dir(getRootDir() + path );
	}
	
	public void removeFile(String path){
		native_httpd_remove_file(getRootDir() + path );
	}
	
	public void saveFile(InputStream in, String fileName){
		
		try {

			// The handle from the native open is used for every write and closed in the finally
			// block below.
			int file = fopen(getRootDir() + fileName, "w+");
			try {
			
			byte[] buf = new byte[1024];
			int wroteLen;
			// Each chunk of up to 1024 bytes is written at the length actually read, and the loop
			// ends when read returns -1 at end of stream.
			while( (wroteLen = in.read(buf)) >= 0 ){
				fwrite(file, buf, wroteLen);
			}
			
			} finally {
				// The handle is closed even when reading throws; the IOException is then
				// swallowed, so the caller gets no failure signal.
				fclose(file);
			}
			
		} catch (IOException e) {
		}
		
	}
	
	private static native boolean native_start_httpd(String rootDir, int port);
	private static native void native_stop_httpd();
	private static native int  native_get_emptytcpport(int defaultPort);
	private static native int native_httpd_open_file(String filename, String mode);
	private static native int native_httpd_write_file(int fd, byte[] buf, int size);
	private static native void native_httpd_close_file(int fd);
	private static native void native_httpd_remove_dir(String path);
	private static native void native_httpd_remove_file(String path);
	
	static {
		// The library is loaded when the class initializes, before any native method can be
		// called.
		System.loadLibrary("tvrhttpd");
	}
}
