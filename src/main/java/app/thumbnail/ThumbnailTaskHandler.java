/*
 * Fetches thumbnail images from DLNA devices on a background worker, saves each as a .jpg under
 * the embedded HTTP server's "/cont/" directory, and reports a local URL through ResultCallback.
 * requestThumbnail answers at once when the server is not running or the file name is already in
 * cachedFileNames. Otherwise it queues a Task2 under queueLock and posts drainQueue to the worker,
 * which handles the queued tasks one at a time in processQueue. File names embed sessionKey, and
 * resetCache regenerates that key, so names from an earlier session never match. start and stop
 * reset the cache around starting and stopping the server.
 */
package app.thumbnail;

import android.os.Handler;
import android.os.Looper;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.dlna.upnp.SearchDeviceResult;
import com.zennolor.avc.diga.main.jni.HttpdManager;

import app.parse.MediaItem;
import app.parse.ConnectionState;
import app.parse.UrlBuilder;

import app.ui.AppUtils;
import app.ui.BackgroundWorker;

import app.connection.ConnectionManager;

import app.dlna.control.DlnaManager;

import app.device2.DeviceRecord;

import java.util.ArrayList;
import java.util.LinkedList;

public class ThumbnailTaskHandler {

	public interface ResultCallback {
		void onResult(
				String contentUri, String resultCode, MediaItem item,
				ConnectionState metadata);
	}

	/**
	 * Static, so every instance shares this one lock; it guards taskQueue and the pending updates
	 * made alongside it.
	 */
	private static final Object queueLock = new Object();
	private final int maxCacheFiles = 250;
	private MOJApplication app = null;
	private DlnaManager dlnaManager = null;
	private ConnectionManager connectionManager = null;
	private String sessionKey = null;
	private BackgroundWorker worker = null;
	/**
	 * Names of written files in insertion order, so index 0 is the oldest and is evicted first;
	 * the list is also its own lock.
	 */
	private ArrayList<String> cachedFileNames = new ArrayList<>();
	private HttpdManager httpd = HttpdManager.getInstance();
	/**
	 * Set true when a task is queued; cleared by the worker only if the queue is empty after a
	 * drain.
	 */
	private volatile boolean pending = false;
	LinkedList<Task2> taskQueue = new LinkedList<>();


	public ThumbnailTaskHandler(MOJApplication app) {
		this.app = app;
		this.dlnaManager = app.getDlnaManager();
		this.connectionManager = this.app.getConnectionManager();
		this.worker = new BackgroundWorker("MOJThumbnailTaskHandler");
		this.httpd.init(this.app.getApplicationContext(), "/httpd");
		this.resetCache();
	}

	/**
	 * Each task is polled under the lock but fetched outside it, so callers can keep queueing
	 * during the network read; each polled task gets one callback on the worker thread.
	 */
	private void processQueue() {
		while (true) {
			Task2 task;
			synchronized (queueLock) {
				task = this.taskQueue.poll();
				if (task == null) {
					break;
				}
			}

			String state;
			String url;
			MediaItem item;
			ConnectionState metadata;
			ResultCallback callback;
			// The do/while(false) lets each failure set its state and break out to the single
			// callback below.
			do {
				item = task.item;
				metadata = task.metadata;
				callback = task.callback;
				boolean cancelled = task.cancelled;
				url = null;
				if (cancelled) {
					state = "3000000006";
				} else {
					DeviceRecord record = this.app.findSelectedItem();
					// Example: contentId "42" with key "K" gives streamKey "42-K" and file
					// "<hash>-42-K.jpg"; getCachedUrl and requestThumbnail derive the name the
					// same way and must stay identical.
					String streamKey = item.contentId + "-" + UrlBuilder.buildThumbnailKey(item);
					String md5 = AppUtils.sha1Hex(this.sessionKey + "-" + streamKey);
					String fileName = md5 + "-" + streamKey + ".jpg";
					String serverIp;
					String objectId;
					String thumbnailUrl;
					boolean useInternal;
					// If the requested device is the selected one, the route depends on connection
					// status; otherwise the device is found by id and then located through DLNA by
					// its UDN.
					if (record.session.getDeviceId().equals(metadata.getValue("deviceId16"))) {
						// Connection status 3 uses the internal id, 1 the external one; others fail
						int connectStatus = this.connectionManager.getStatus();
						if (connectStatus == 3) {
							objectId = record.session.getDtcpPortHome();
							useInternal = true;
						} else {
							if (connectStatus != 1) {
								if (connectStatus == 2) {
									state = "3000000004";
									break;
								} else {
									state = "3000000003";
									break;
								}
							}
							objectId = record.session.getDtcpPortInet();
							useInternal = false;
						}
						serverIp = this.app.getIpAddress();
						thumbnailUrl = UrlBuilder.buildThumbnailUrl(serverIp, record, item);
					} else {
						DeviceRecord targetDevice = this.app.findItemById(metadata.getValue("deviceId16"));
						String udn = null;
						if (targetDevice != null) {
							udn = targetDevice.session.getUdn();
						}
						// udn stays null both when no record matches the id and when the record
						// has no UDN.
						if (udn == null) {
							state = "1000000002";
							break;
						}
						SearchDeviceResult device = this.dlnaManager.findDevice(udn);
						if (device == null) {
							state = "3000000003";
							break;
						}
						serverIp = device.getIpAddress();
						objectId = targetDevice.session.getDtcpPortInet();
						thumbnailUrl = UrlBuilder.buildThumbnailUrl(serverIp, targetDevice, item);
						useInternal = false;
					}
					// The transfer mode passed is 1 for the internal route and 0 otherwise.
					byte[] thumbnailData = this.dlnaManager.readTransferData(useInternal ? 1 : 0, serverIp, objectId, thumbnailUrl);
					if (thumbnailData == null) {
						state = "3000000005";
					} else {
						String cachePath;
						// Evict the oldest cached thumbnail once the cache is full
						synchronized (this.cachedFileNames) {
							// With 250 names listed, the next write first deletes the file at
							// index 0 and drops its name.
							if (this.cachedFileNames.size() >= this.maxCacheFiles) {
								cachePath = "/cont/" + this.cachedFileNames.get(0);
								this.httpd.removeFile(cachePath);
								this.cachedFileNames.remove(0);
							}
						}
						cachePath = "/cont/" + fileName;
						url = this.httpd.getHttpdRootUrl() + "cont/" + fileName;
						String fullPath = this.httpd.getRootDir() + cachePath;
						int fd = this.httpd.fopen(fullPath, "w+");
						this.httpd.fwrite(fd, thumbnailData, thumbnailData.length);
						this.httpd.fclose(fd);
						// The name is listed only after the file is written and closed, so a cache
						// hit in requestThumbnail never points at a file still being opened.
						synchronized (this.cachedFileNames) {
							this.cachedFileNames.add(fileName);
						}
						state = "0000000000";
					}
				}
			} while (false);
			// url stays null on every path except success.
			callback.onResult(url, state, item, metadata);
		}
	}

	/**
	 * Cancels queued tasks, forgets all names, deletes the directory, and makes a new 32-character
	 * sessionKey so that new names differ from old ones.
	 */
	private void resetCache() {
		this.cancelAll();
		synchronized (this.cachedFileNames) {
			this.cachedFileNames.clear();
		}
		this.httpd.removeDir("/cont/");
		this.sessionKey = AppUtils.randomAlphanumeric(32);
	}

	private void drainQueue() {
		this.processQueue();
	}

	private void setPending(boolean value) {
		this.pending = value;
	}

	private void postToMainThread(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	/**
	 * Tasks stay queued; processQueue reports each flagged task with the cancelled code without
	 * fetching it.
	 */
	public void cancelAll() {
		synchronized (queueLock) {
			for (int i = 0; i < this.taskQueue.size(); ++i) {
				this.taskQueue.get(i).cancelled = true;
			}
		}
		this.dlnaManager.getTransferSize();
	}

	/**
	 * The cache list is not cleared here; then reaches the main thread only after the worker has
	 * run this post.
	 */
	public void clearCacheThen(final Runnable then) {
		this.cancelAll();
		this.worker.post(new Runnable() {
			public void run() {
				ThumbnailTaskHandler.this.postToMainThread(then);
			}
		});
	}

	/**
	 * Linear scan of the name list; returns the URL only when the derived name is listed, else
	 * null.
	 */
	public String getCachedUrl(MediaItem item) {
		String streamKey = item.contentId + "-" + UrlBuilder.buildThumbnailKey(item);
		String md5 = AppUtils.sha1Hex(this.sessionKey + "-" + streamKey);
		String fileName = md5 + "-" + streamKey + ".jpg";
		String url = this.httpd.getHttpdRootUrl() + "cont/" + fileName;

		synchronized (this.cachedFileNames) {
			for (int i = 0; i < this.cachedFileNames.size(); ++i) {
				if (this.cachedFileNames.get(i).equals(fileName)) {
					return url;
				}
			}
		}
		return null;
	}

	/**
	 * Same as getCachedUrl.
	 */
	public String getThumbnailUrl(MediaItem item) {
		return getCachedUrl(item);
	}

	/**
	 * Same as requestThumbnail.
	 */
	public void requestThumbnailUrl(MediaItem item, ConnectionState metadata, ResultCallback callback) {
		requestThumbnail(item, metadata, callback);
	}

	public void requestThumbnail(final MediaItem item, final ConnectionState metadata, final ResultCallback callback) {
		String streamKey = item.contentId + "-" + UrlBuilder.buildThumbnailKey(item);
		String md5 = AppUtils.sha1Hex(this.sessionKey + "-" + streamKey);
		String fileName = md5 + "-" + streamKey + ".jpg";
		String url = this.httpd.getHttpdRootUrl() + "cont/" + fileName;

		// This failure is reported on the caller's thread, before anything is queued.
		if (!this.httpd.isRunning()) {
			callback.onResult(null, "1000000001", item, metadata);
			return;
		}
		boolean cached;
		synchronized (this.cachedFileNames) {
			cached = this.cachedFileNames.contains(fileName);
		}
		// Cache hits call back synchronously on the caller's thread; misses call back later on the
		// worker thread.
		if (cached) {
			callback.onResult(url, "0000000000", item, metadata);
			return;
		}
		Task2 task = new Task2(item, metadata, callback);
		synchronized (queueLock) {
			this.taskQueue.add(task);
			this.setPending(true);
		}
		// Each request posts its own drain, and one drain can handle tasks queued by other
		// requests, so a later post may find the queue already empty.
		this.worker.post(new Runnable() {
			public void run() {
				ThumbnailTaskHandler.this.drainQueue();
				synchronized (queueLock) {
					if (ThumbnailTaskHandler.this.taskQueue.size() == 0) {
						ThumbnailTaskHandler.this.setPending(false);
					}
				}
			}
		});
	}

	public boolean isPending() {
		return this.pending;
	}

	/**
	 * The cache is reset only if startServer returns true.
	 */
	public void start() {
		if (this.httpd.startServer()) {
			this.resetCache();
		}
	}

	/**
	 * The cache is reset before the server stops, so queued tasks are flagged cancelled and the
	 * directory is removed first.
	 */
	public void stop() {
		this.resetCache();
		this.httpd.stopServer();
	}

	/**
	 * cancelled is written under queueLock by cancelAll and read by the worker after polling.
	 */
	private class Task2 {
		MediaItem item;
		ConnectionState metadata;
		ResultCallback callback;
		boolean cancelled;

		public Task2(MediaItem item, ConnectionState metadata, ResultCallback callback) {
			this.item = item;
			this.metadata = metadata;
			this.callback = callback;
			this.cancelled = false;
		}
	}
}
