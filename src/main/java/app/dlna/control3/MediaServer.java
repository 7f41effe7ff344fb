package app.dlna.control3;

import android.content.Context;

import com.zennolor.avc.diga.main.MOJApplication;

import java.util.ArrayList;

import app.ui.AppUtils;

public class MediaServer {

	private Context context;
	private int errorCode = 0;
	private int errorDetail = 0;
	
	public MediaServer(Context context) {
		this.context = context;
	}
	
	public int applyOption(int p) {
		DmpPlaybackController dpc = new DmpPlaybackController(context);
		dpc.setDmpInitFlags(p);
		dpc.setState(1);
		return dpc.executeCommand();
	}
	
	public void close() {
		DmpPlaybackController dpc = new DmpPlaybackController(context);
		dpc.setState(10);
		dpc.executeCommand();
	}
	
	public void open() {
		DmpPlaybackController dpc = new DmpPlaybackController(context);
		dpc.setState(13);
		dpc.executeCommand();
	}

	public boolean isReady() {
		DmpPlaybackController dpc = new DmpPlaybackController(context);
		dpc.setState(8);
		int result = dpc.executeCommand();
		// Only a positive result counts as ready; zero and negatives return false.
		if (result > 0) {
			return true;
		}
		return false;
	}
	
	public void release() {
		DmpPlaybackController dpc = new DmpPlaybackController(context);
		dpc.setState(12);
		dpc.executeCommand();
	}
	
	public void reset() {
		DmpPlaybackController dpc = new DmpPlaybackController(context);
		dpc.setState(2);
		dpc.executeCommand();
	}
	
	public void flush() {
		DmpPlaybackController dpc = new DmpPlaybackController(context);
		dpc.setState(11);
		dpc.executeCommand();
	}
	
	public void setLevel(int level) {
		DmpPlaybackController dpc = new DmpPlaybackController(context);
		dpc.setState(9);
		dpc.setSeekPosition(level);
		dpc.executeCommand();
	}
	
	public String queryValue(String key, String param) {
		DmpPlaybackController dpc = new DmpPlaybackController(context);
		dpc.setState(15);
		dpc.setDataSource(key);
		dpc.setResumeKey(param);
		dpc.executeCommand();
		String result = dpc.getResumePoint();
		return result;
	}
	
	public void updateEntry(String key, String param, String value) {
		DmpPlaybackController dpc = new DmpPlaybackController(context);
		dpc.setState(14);
		dpc.setDataSource(key);
		dpc.setResumeKey(param);
		dpc.setResumePoint(value);
		dpc.executeCommand();
	}
	
	public String fetchText(String directory, String mediaId) {
		String httpd_ts = context.getFilesDir().toString() + "/httpd_ts";
		// The context must be a MOJApplication; any other context throws ClassCastException here.
		int retryDelay = ((MOJApplication) context).getBufferSec();
		int playback_index = 2;
		// Only a retryDelay of 9 selects index 3; every other value, listed or not, gives 2.
		if(retryDelay == 4) {
			playback_index = 2;
		} else if(retryDelay == 6) {
			playback_index = 2;
		} else if(retryDelay == 9) {
			playback_index = 3;
		} else {
			playback_index = 2;
		}
		String output_file = null;
		// A last device of "METHOD2" gets a .ts name and anything else .m3u8. The name is 32
		// random alphanumeric characters plus that suffix.
		if(((MOJApplication)context).getPlaybackMethod().equals("METHOD2")) {
			output_file = AppUtils.randomAlphanumeric(32) + ".ts";
		} else {
			output_file = AppUtils.randomAlphanumeric(32) + ".m3u8";
		}

		String uuid = ((MOJApplication)context).getInstallUuid();
		// Hyphens are dropped, so "ab-cd" becomes "abcd".
		uuid = uuid.replaceAll("-", "");
		
		// Cleared first so the error getters describe only this call.
		errorCode = 0;
		errorDetail = 0;
		DmpPlaybackController dpc = new DmpPlaybackController(context);
		dpc.setState(3);
		dpc.setTitle(uuid);
		dpc.setRendererPort(retryDelay);
		dpc.setPlaybackIndex(playback_index);
		dpc.setResumeMediaId(mediaId);
		dpc.setContentUrl(context.getPackageName());
		if(((MOJApplication) context).isSingleMode()) {
			dpc.setAutoStart(true);
		} else {
			dpc.setAutoStart(false);
		}		
		int result = dpc.executeCommand();
		if(result < 0) {
			errorCode = 81;
			errorDetail = result;
			return null;
		}

		dpc = new DmpPlaybackController(context);
		dpc.setState(4);
		dpc.setDocumentRoot(httpd_ts);
		result = dpc.executeCommand();
		if(result < 0) {
			errorCode = 2;
			errorDetail = result;
			return null;
		}

		// 再生リスト作成処理
		dpc = new DmpPlaybackController(context);
		dpc.setState(5);
		dpc.setPlaylistFileName(output_file);
		result = dpc.executeCommand();
		if(result < 0) {
			errorCode = 3;
			errorDetail = result;
			return null;
		}

		// HTTPサーバ起動処理
		dpc.setState(6);
		result = dpc.executeCommand();
		if(result < 0) {
			errorCode = 4;
			errorDetail = result;
			return null;
		}
		int port = dpc.getPort();

		// 再生リストファイル、セグメントファイル自動生成設定処理
		dpc.setState(7);
		dpc.setDataSource(directory);
		result = dpc.executeCommand();
		if(result < 0) {
			errorCode = 5;
			errorDetail = result;
			return null;
		}
		
		return String.format("http://localhost:%d/" + output_file, port);
	}
	
	public ArrayList<Integer> fetchIds(String uri) {
		DmpPlaybackController dpc = new DmpPlaybackController(context);
		dpc.setState(18);
		dpc.setDataSource(uri);
		// The command's result code is not checked; the list is whatever the controller holds
		// afterwards.
		dpc.executeCommand();
		return dpc.getChapterTimes();
	}

	public ArrayList<Integer> fetchIdsFor(String uri) {
		DmpPlaybackController dpc = new DmpPlaybackController(context);
		dpc.setState(22);
		dpc.setChapterXml(uri);
		dpc.executeCommand();
		return dpc.getChapterTimes();
	}
	
	public String readText(String uri) {
		DmpPlaybackController dpc = new DmpPlaybackController(context);
		dpc.setState(21);
		dpc.setDataSource(uri);
		dpc.executeCommand();
		return dpc.getChapterXml();
	}
	
	public int applyChanges(int flag, int pos, ArrayList<Integer> seek_list) {
		DmpPlaybackController dpc = new DmpPlaybackController(context);
		dpc.setState(19);
		dpc.setSearchDirection(flag);
		dpc.setSearchTime(pos);
		dpc.setChapterTimes(seek_list);
		dpc.executeCommand();
		return dpc.getLastChapterIndex();
	}
	
	public int addFile(String filename, String header) {
		DmpPlaybackController dpc = new DmpPlaybackController(context);
		dpc.setState(16);
		dpc.setEventUrl(header);
		dpc.setEventId(filename);
		return dpc.executeCommand();
	}
	
	public int getStatus() {
		DmpPlaybackController dpc = new DmpPlaybackController(context);
		dpc.setState(17);
		return dpc.executeCommand();
	}
	
	public int getErrorCode() {
		return errorCode;
	}
	
	public int getErrorDetail() {
		return errorDetail;
	}
}
