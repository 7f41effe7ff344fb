package app.device;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

/**
 * doInBackground runs off the main thread and returns the user id, or null. onPostExecute then
 * passes that result to the callback on the main thread.
 */
public class UserIdFetchTask extends AsyncTask<String, Void, String> {

	private boolean connected = false;

	private DeviceInfo2 prefs;
	private UserIdCallback callback;

	private int maxRetries = 5;

	/**
	 * These fields keep their values between loop passes. An AsyncTask instance can be executed
	 * only once.
	 */
	HttpsURLConnection connection = null;
	int retryCount = 0;
	InputStream inputStream = null;
	String responseBody = null;
	int bytesRead = 0;
	ByteArrayOutputStream buffer = null;
	FileOutputStream fileOutput = null;
	FileInputStream fileInput = null;
	String userId = null;
	private Context context;
	JSONObject json = null;

	public UserIdFetchTask(Context context){ this.context = context; }


	@Override
	protected String doInBackground(String... params){

		URL url = null;

		prefs = new DeviceInfo2(context);
		connected = false;

		prefs.setConnected(false);

		try {
			url = new URL(params[0]);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		// Stops once a user id has been read or maxRetries attempts have been counted.
		while (this.userId == null && retryCount < maxRetries) {

			try {

				connection = (HttpsURLConnection) url.openConnection();

				connection.setRequestMethod("GET");
				connection.setConnectTimeout(1000);
				connection.setDoInput(true);
				connection.setRequestProperty("Accept-Charset", "UTF-8");
				connection.setRequestProperty("User-Agent", "Katana/"+prefs.getVersionName());

				// setDefault replaces the process-wide authenticator for every connection. The
				// credentials are read when a challenge is answered, not when the authenticator is
				// set.
				Authenticator.setDefault(new Authenticator() {
					protected PasswordAuthentication getPasswordAuthentication() {
						String username = KatanaConfig.getUsername();
						String password = KatanaConfig.getPassword();
						return new PasswordAuthentication(username, password.toCharArray());
					}
				});

				try {
					SSLContext sc = SSLContext.getInstance("TLS");
					try {
						// Passing nulls makes the context use the platform's default key managers,
						// trust managers and random source.
						sc.init(null, null, null);

						SSLSocketFactory sslSocketFactory = sc.getSocketFactory();

						connection.setSSLSocketFactory(sslSocketFactory);

						// getResponseCode returns -1 when the reply is not valid HTTP; that case
						// counts as one failed attempt.
						if (connection.getResponseCode() == -1) {
							retryCount++;
						} else {
							try {
								int length = connection.getContentLength();
								String contentEncoding = connection.getContentEncoding();
								this.inputStream = connection.getInputStream();

								if (this.inputStream != null) {

									connected = true;

									// Only a "gzip" Content-Encoding is decompressed; any other
									// encoding is read as raw bytes.
									if (contentEncoding != null && contentEncoding.equals("gzip")) {
										GZIPInputStream zippedStream = null;
										byte[] data = new byte[512];

										zippedStream = new GZIPInputStream(this.inputStream);

										buffer = new ByteArrayOutputStream();

										while ((this.bytesRead = zippedStream.read(data)) != -1) {
											buffer.write(data, 0, bytesRead);
										}

										// new String(byte[]) decodes with the platform default
										// charset.
										this.responseBody = new String(buffer.toByteArray());
										buffer.close();

										json = new JSONObject(responseBody);
										// getString throws JSONException when "userId" is missing
										// or the body is not an object; the catch below handles
										// it.
										this.userId = json.getString("userId");


									} else {
										byte[] data = new byte[512];

										buffer = new ByteArrayOutputStream();

										while ((this.bytesRead = this.inputStream.read(data)) != -1) {
											buffer.write(data, 0, bytesRead);
										}

										this.responseBody = new String(buffer.toByteArray());
										buffer.close();

										json = new JSONObject(responseBody);
										this.userId = json.getString("userId");

									}

								}

							} catch (Exception e) {
								e.printStackTrace();
								int code = connection.getResponseCode();
								// A 200 reply whose body failed to parse ends the retries, because
								// the next request would likely fail the same way. Any other code
								// counts as one attempt.
								if (code == 200) {
									retryCount = maxRetries;
								} else {
									retryCount++;
								}
								this.userId = null;
							}
						}
					} catch (KeyManagementException e) {
						e.printStackTrace();
						retryCount = maxRetries;
					}

				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
					retryCount = maxRetries;
				}

			} catch (IOException ex) {
				ex.printStackTrace();
				retryCount++;
			} finally {
				if (this.inputStream != null) {
					try {
						this.inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					this.inputStream = null;
				}
				if (connection != null) {
					connection.disconnect();
				}
			}


		}


		// Null unless an id was parsed.
		return this.userId;
	}

	protected void onPostExecute(String result){
		// setCallback must be called before execute(), otherwise this throws NullPointerException.
		callback.onUserId(result);
	}

	public void setCallback(UserIdCallback callback){
		this.callback = callback;
	}

	public interface UserIdCallback{
		public void onUserId(String user_id);
	}
}
