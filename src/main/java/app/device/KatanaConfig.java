package app.device;

public class KatanaConfig {

	private static String baseUrl = "";
	private static String username = "";
	private static String password = "";
	private static String host = "";

	/**
	 * Names are appended directly, so baseUrl must end with '/', as both built-in URLs do.
	 */
	public final static String buildIdUrl(){
		return baseUrl + "getid";
	}

	public final static String buildSeedUrl(){
		return baseUrl + "getseed";
	}

	public final static String getUsername(){ return username; }
	public final static String getPassword() { return password; }

	public static void setBaseUrl(String url){
		baseUrl = url;

		// Host part: between "//" and the next '/'.
		int start = baseUrl.indexOf("//");

		if (baseUrl.length() > start + 2){
			host = baseUrl.substring(start + 2, baseUrl.indexOf('/', start + 2));
		}

	}
}
