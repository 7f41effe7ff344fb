package app.device;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Returns the response body unparsed; onSeed does the parsing. params[0] is the URL and params[1]
 * the user id.
 */
public class SeedFetchTask extends AsyncTask<String, Void, String>{

	private boolean connected = false;

	private DeviceInfo2 prefs;
	private SeedCallback callback;

	private int maxRetries = 5;

	HttpsURLConnection connection = null;
	int retryCount = 0;
	InputStream inputStream = null;
	String responseBody = null;
	int bytesRead = 0;
	ByteArrayOutputStream buffer = null;
	FileOutputStream fileOutput = null;
	FileInputStream fileInput = null;
	String lastResult = null;
	private Context context;

	public SeedFetchTask(Context context){ this.context = context; }


	@Override
	protected String doInBackground(String... params){

		URL url = null;

		prefs = new DeviceInfo2(context);

		try {


			connected = false;

			prefs.setConnected(false);

			url = new URL(params[0]);

			while (retryCount < maxRetries) {

				connection = (HttpsURLConnection) url.openConnection();

				connection.setRequestMethod("GET");
				connection.setConnectTimeout(1000);
				connection.setDoInput(true);
				connection.setRequestProperty("Accept-Charset", "UTF-8");
				connection.setRequestProperty("User-Agent", "Katana/" + prefs.getVersionName());
				// Requires a second parameter; with only one, params[1] throws
				// ArrayIndexOutOfBoundsException, which the outer catch turns into a null result.
				connection.setRequestProperty("X-KTN-USER-ID", params[1]);
				// Zero means no If-Modified-Since condition, so the server sends the full body
				// instead of a 304.
				connection.setIfModifiedSince(0);

				Authenticator.setDefault(new Authenticator() {
					protected PasswordAuthentication getPasswordAuthentication() {
						String username = KatanaConfig.getUsername();
						String password = KatanaConfig.getPassword();
						return new PasswordAuthentication(username, password.toCharArray());
					}
				});

				SSLContext sc = SSLContext.getInstance("TLS");
				sc.init(null, null, null);

				SSLSocketFactory sslSocketFactory = sc.getSocketFactory();

				connection.setSSLSocketFactory(sslSocketFactory);

				if (connection.getResponseCode() != -1) {

					try {
						int length = connection.getContentLength();
						String contentEncoding = connection.getContentEncoding();
						this.inputStream = connection.getInputStream();

						if (this.inputStream != null) {
							connected = true;

							// The connected flag is raised only once a response stream has been
							// obtained.
							prefs.setConnected(true);

							if (contentEncoding != null && contentEncoding.equals("gzip")) {
								GZIPInputStream zippedStream = null;
								byte[] data = new byte[512];

								zippedStream = new GZIPInputStream(this.inputStream);

								buffer = new ByteArrayOutputStream();

								while ((this.bytesRead = zippedStream.read(data)) != -1) {
									buffer.write(data, 0, bytesRead);
								}

								this.responseBody = new String(buffer.toByteArray());
								buffer.close();

								return this.responseBody;

							} else {
								byte[] data = new byte[512];

								buffer = new ByteArrayOutputStream();

								while ((this.bytesRead = this.inputStream.read(data)) != -1) {
									buffer.write(data, 0, bytesRead);
								}

								this.responseBody = new String(buffer.toByteArray());
								buffer.close();

								return this.responseBody;

							}

						}

					} catch (Exception e) {
						e.printStackTrace();
						// A failure on a 200 reply stops the retries, and any other code counts as
						// one attempt.
						int code = connection.getResponseCode();
						if (code == 200) {
							retryCount = maxRetries;
						} else {
							retryCount++;
						}
					}
				} else {
					retryCount++;
				}

			}
		}  catch (Exception e) {
			try {
				e.printStackTrace();
			} catch (Exception ee){
				ee.printStackTrace();
			}
		}

		// The callback receives null when no body was read.
		return null;
	}

	protected void onPostExecute(String result){
		callback.onSeed(result);
	}

	public void setCallback(SeedCallback callback){
		this.callback = callback;
	}

	public interface SeedCallback{
		public void onSeed(String seed);
	}
}
