/*
 * Shows the outcome of a P2P check. onCreateView reads the CheckResult and the NOLOGIN flag from
 * the arguments, falls back to a connection-error NG result when none was passed, and sets the
 * orientation. onViewCreated wires the finish, retry and back buttons, then picks the status image
 * and renders the result message as HTML in a restricted WebView. Button taps reach the listener
 * through the base class notify methods.
 */
package com.zennolor.avc.diga.main.activity;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.moj.R;

import app.ui.ContentWebViewClient;

public class P2pCheckResultFragment extends BaseP2pCheckFragment
{
    /**
     * Set in onCreateView and never null afterwards; onViewCreated and updateResultImage rely on
     * that.
     */
    private CheckResult result = null;

    private boolean noLogin = false;

    private WebView resultWebView;
    private TextView finishButton;
    private TextView retryButton;
    private ImageView backButton;

    private ImageView resultImage;

    private final String statusOk = "OK";
    private final String statusUnknown = "Unknown";
    private final String statusNg = "NG";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Bundle bundle = getArguments();
        result = (CheckResult) bundle.getSerializable("RESULT");
        // A missing RESULT still yields a displayable screen, using the same NG error as the exec
        // screen.
        if (result == null)
        {
            String errorMessage = getActivity().getApplication().getApplicationContext()
                    .getString(R.string.error_message_connect_err);
            result = new CheckResult(errorMessage, statusNg);
        }
        noLogin = bundle.getBoolean("NOLOGIN");

        int orientation;
        MOJApplication app = (MOJApplication) getActivity().getApplication();
        // Same orientation rule as the exec screen: free rotation on tablets, portrait elsewhere.
        if (app.isTablet())
        {
            orientation = ActivityInfo.SCREEN_ORIENTATION_USER;
        }
        else
        {
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        getActivity().setRequestedOrientation(orientation);

        View view = inflater.inflate(R.layout.fragment_p2pcheck_result, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        finishButton = (TextView) view.findViewById(R.id.p2pcheck_finish_button);
        finishButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                notifyFinish();
            }
        });
        // Finish always notifies the listener; only its label depends on login: end without login,
        // return to menu otherwise.
        if (noLogin)
        {
            finishButton.setText(R.string.end);
        }
        else
        {
            finishButton.setText(R.string.return_to_menu);
        }

        retryButton = (TextView) view.findViewById(R.id.p2pcheck_again_button);
        String status = result.getStatus();
        // The retry button appears only for an NG status, matched case-insensitively; a null or
        // any other status hides it.
        if ((status != null) && (status.equalsIgnoreCase(statusNg)))
        {
            retryButton.setVisibility(View.VISIBLE);
            retryButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    notifyRetry();
                }
            });
        }
        else
        {
            retryButton.setVisibility(View.GONE);
        }

        backButton = (ImageView) view.findViewById(R.id.p2pcheck_back_img);
        // Without login, back means retry; with login it acts like finish and shows the menu icon
        // and label.
        if (noLogin)
        {
            backButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    notifyRetry();
                }
            });
        }
        else
        {
            backButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    notifyFinish();
                }
            });
            backButton.setImageResource(R.drawable.btn_menu);
            ((TextView) view.findViewById(R.id.p2pcheck_back_label)).setText(R.string.label_menu);
        }

        resultWebView = (WebView) view.findViewById(R.id.p2pcheck_result_webview);

        resultImage = (ImageView) view.findViewById(R.id.p2pcheck_result_image);

        updateResultImage();
        setupResultWebView();
    }

    private void updateResultImage()
    {
        String status = result.getStatus();
        // Statuses are matched case-insensitively against OK, Unknown and NG; any other value
        // leaves the image from the layout unchanged.
        if (status.equalsIgnoreCase(statusOk))
        {
            resultImage.setImageResource(R.drawable.natcheck_result_ok);
        }
        else if (status.equalsIgnoreCase(statusUnknown))
        {
            resultImage.setImageResource(R.drawable.natcheck_result_unknown);
        }
        else if (status.equalsIgnoreCase(statusNg))
        {
            resultImage.setImageResource(R.drawable.natcheck_result_ng);
        }
    }

    private void setupResultWebView()
    {
        // Transparent so the screen background shows behind the message.
        resultWebView.setBackgroundColor(Color.TRANSPARENT);
        WebSettings settings = resultWebView.getSettings();
        // The WebView only displays the result message: JavaScript, zoom, wide viewport, DOM
        // storage and file access are turned off, and the default font size is fixed at 14.
        settings.setJavaScriptEnabled(false);
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(false);
        settings.setUseWideViewPort(false);

        settings.setDomStorageEnabled(false);
        settings.setAllowFileAccess(false);

        settings.setDefaultFontSize(14);

        resultWebView.removeJavascriptInterface("searchBoxJavaBridge_");

        resultWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        ContentWebViewClient webViewClient = new ContentWebViewClient(getActivity());
        resultWebView.setWebViewClient(webViewClient);
        // The message is loaded as an HTML string rather than a URL, so any markup in it is
        // rendered.
        resultWebView.loadDataWithBaseURL(null, result.getMessage(), "text/html", "UTF-8", null);
    }
}
