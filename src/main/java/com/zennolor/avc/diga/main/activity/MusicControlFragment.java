package com.zennolor.avc.diga.main.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.dlna.upnp.SearchDeviceResult;
import com.zennolor.avc.diga.moj.R;

import app.device2.DeviceRecord;
import app.dlna.control.DlnaManager;
import app.dlna.control.NetworkMonitor;
import app.parse.ConnectionState;
import app.ui.ProgressWebViewClient;

import java.io.File;

public class MusicControlFragment extends Fragment
{
    private final String storageDirName = "webstorage_music";
    private final int retryLimit = 3;
    /**
     * Connection passed to the last startLoading call; the posted task compares it by identity,
     * and the side menu receives it.
     */
    private ConnectionState device = null;

    private String deviceId = null;
    private String ipAddress = null;
    private String url = null;
    private WebView webView = null;
    private ProgressBar loadingBar = null;
    private boolean loading = false;
    private ControlListener listener = null;

    public void notifyListener()
    {
        listener.onMusicControlRequest();
    }

    public class MusicWebViewClient extends ProgressWebViewClient
    {
        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
            loadingBar.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Only a failure of the page URL itself swaps in the error page. Failures of other
            // resources on that page leave the page as it is, while the progress bar is hidden
            // either way.
            if (MusicControlFragment.this.url != null && MusicControlFragment.this.url.equals(failingUrl))
            {
                loadErrorPage();
            }
            loadingBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_music_control, container, false);

        ImageView menuImageView = (ImageView) view.findViewById(R.id.music_control_menu_img);
        menuImageView.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // device stays null until startLoading has run, so the side menu may receive null.
                MOJBrowserActivity activity = (MOJBrowserActivity) getActivity();
                if (activity != null) activity.openSideMenu(device);
            }
        });

        setupWebView(view);

        loadingBar = (ProgressBar) view.findViewById(R.id.music_control_webview_loading);
        loadingBar.setVisibility(View.INVISIBLE);

        return view;
    }

    private void setupWebView(View view)
    {
        webView = (WebView) view.findViewById(R.id.music_control_webview);

        webView.setWebViewClient(new MusicWebViewClient());

        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setBuiltInZoomControls(true);
        ws.setSupportZoom(true);

        ws.setDisplayZoomControls(false);
        ws.setLoadWithOverviewMode(true);
        ws.setUseWideViewPort(true);

        ws.setTextZoom(100);

        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // Web storage lives in its own directory under the app's files dir; mkdir's result is
        // ignored, so an existing directory is simply reused.
        String path = getActivity().getFilesDir().toString() + "/" + storageDirName;
        File file = new File(path);
        file.mkdir();

        ws.setDatabasePath(path);
        ws.setDomStorageEnabled(true);
        ws.setAllowFileAccess(false);

        webView.removeJavascriptInterface("searchBoxJavaBridge_");
    }

    private String buildUrl(String ip)
    {
        if (ip == null) return null;

        StringBuffer buf = new StringBuffer();
        buf.append("http://").append(ip).append("/m");
        return buf.toString();
    }

    private String getIpAddress()
    {
        NetworkMonitor networkMonitor = ((MOJApplication) getActivity().getApplication()).getNetworkMonitor();
        MOJApplication app = (MOJApplication) getActivity().getApplication();

        // Without a record or a session there is no UDN to search for, so no IP is resolved.
        DeviceRecord dr = app.findItemById(deviceId);
        if ((dr == null) || (dr.session == null)) return null;

        String ip = null;
        DlnaManager dlnaManager = app.getDlnaManager();
        int retryCount = 1;

        // Retry the device search while the connection type stays 1
        while (networkMonitor.getConnectionType() == 1)
        {
            SearchDeviceResult result = dlnaManager.findDevice(dr.session.getUdn());
            if (result != null)
            {
                ip = result.getIpAddress();
                if (ip != null) break;
            }

            // findDevice runs at most retryLimit (3) times and stops on the first non-null IP. It
            // returns null without searching at all when the connection type is not 1 on entry.
            if (retryCount >= this.retryLimit) break;
            retryCount++;
        }

        return ip;
    }

    private void postToMainThread(Runnable task)
    {
        // The WebView and the progress bar may only be touched on the main thread, so results from
        // the worker thread are posted to the main looper.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(task);
    }

    /**
     * Loads the music control page of the device named in connection (same as startLoading).
     */
    public void showContent(ConnectionState connection)
    {
        startLoading(connection);
    }

    public void startLoading(final ConnectionState connection)
    {
        loading = true;
        deviceId = connection.getValue("deviceId16");
        this.device = connection;

        loadingBar.setVisibility(View.VISIBLE);

        (new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                ipAddress = MusicControlFragment.this.getIpAddress();

                Runnable task = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Drops a stale result: reset() clears loading, a newer startLoading call
                        // replaces device, and a detached fragment has no WebView to update.
                        if (!loading || device != connection || !isAdded()) return;
                        if (ipAddress == null)
                        {
                            loadErrorPage();
                            return;
                        }

                        url = buildUrl(ipAddress);
                        if (url == null) loadErrorPage();
                        else webView.loadUrl(url);
                    }
                };
                postToMainThread(task);
            }
        })).start();

    }

    private void loadErrorPage()
    {
        // Newlines in the string resource become <BR> so the line breaks survive in the HTML body.
        String errorMessage = getString(R.string.error_message_music_control).replace("\n", "<BR>");
        String errorPage = "<html><head><meta name=\"viewport\" content=\"width=device-width\" /></head>" + errorMessage
                + "</html>";

        // Loads the markup directly, without asking the device for anything.
        webView.loadDataWithBaseURL(null, errorPage, "text/html", "UTF-8", null);
    }

    public void reset()
    {
        // Clearing loading makes any lookup still in flight discard its result when its posted
        // task runs.
        loading = false;

        webView.loadUrl("about:blank");
        loadingBar.setVisibility(View.INVISIBLE);
    }

    public boolean isLoading()
    {
        return loading;
    }

    /**
     * Whether the music control screen is open (same as isLoading).
     */
    public boolean isSubScreenShown()
    {
        return isLoading();
    }

    /**
     * Asks the listener to close the music control screen.
     */
    public void closeSubScreen()
    {
        notifyListener();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        webView.stopLoading();

        // Detaching the client stops its callbacks from touching the progress bar or loading the
        // error page after the view is gone.
        webView.setWebViewClient(null);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        loadingBar.setVisibility(View.INVISIBLE);
    }

    public void setListener(ControlListener listener)
    {
        this.listener = listener;
    }

    public interface ControlListener
    {
        void onMusicControlRequest();
    }
}
