/*
 * Runs the P2P connectivity check and reports its outcome. The exec button calls startCheck, which
 * blocks touches behind a progress screen and asks the API client whether the server is reachable.
 * If it is, the application's service hub runs the check and answers through the handler; the
 * results are encoded into a code string and sent to the server. A failed reach test, a non-result
 * message and the server reply all end in finishCheck, which delivers the current result, notifies
 * back and hides the progress screen.
 */
package com.zennolor.avc.diga.main.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.p2pchk.msg.Results;
import com.zennolor.avc.diga.moj.R;

import app.remote.DigaApiClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class P2pCheckExecFragment extends BaseP2pCheckFragment
{
    private CheckResult result = null;

    private boolean noLogin = false;

    private DigaApiClient apiClient = null;

    private FrameLayout progressScreen;

    private TextView execButton;
    private ImageView backButton;

    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // A what of 1 carries the check Results in obj and a connected value in arg1. Any
            // other message ends the check with the result as it stands.
            if (msg.what != 1) finishCheck();
            else reportResults((Results) msg.obj, msg.arg1);
        }
    };

    private DigaApiClient.PinResultCallback resultCallback = new DigaApiClient.PinResultCallback()
    {
        @Override
        public void onResult(int status, String code, String nid, String message, String star)
        {
            // Only status 1 replaces the result, using the URL-decoded message with the star value
            // as status. Any other status, or a decoding failure, leaves the earlier result, which
            // is the NG default set in onViewCreated unless it was replaced.
            if (status == 1)
            {
                try
                {
                    String msg = URLDecoder.decode(message, "UTF-8");
                    result = new CheckResult(msg, star);
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }
            }
            finishCheck();
        }
    };

    private DigaApiClient.ReachCallback connectCallback = new DigaApiClient.ReachCallback()
    {
        @Override
        public void onReachResult(int status)
        {
            if (status == 1) registerHandler();
            else finishCheck();
        }
    };

    private void finishCheck()
    {
        deliverResult(result);

        notifyBack();

        hideProgress();
    }

    private void startCheck()
    {
        showProgress();

        apiClient.checkReachable(connectCallback);
    }

    private void reportResults(Results results, int connected)
    {
        int ssdpType = results.getSendPortRuleResult().getType();
        if (ssdpType < 0) ssdpType = 0;
        int digaType = results.getPortReuseDeltaResult().getType();
        if (digaType < 0) digaType = 0;
        int viewType = results.getRecvPortFilterResult().getType();
        if (viewType < 0) viewType = 0;
        int ircaType = results.getIrcaResult().getType();
        if (ircaType < 0) ircaType = 0;

        // Each negative type has been clamped to 0, and an IRCA type of 0 becomes 2 when connected
        // is positive. The four values are concatenated in order, so types 1, -1, 3 and 0 with
        // connected 1 give the code 1032.
        if ((ircaType == 0) && (connected > 0))
        {
            ircaType = 2;
        }

        String code = Integer.toString(ssdpType) + Integer.toString(digaType) + Integer.toString(viewType)
                + Integer.toString(ircaType);
        apiClient.sendResultCode(resultCallback, code);
    }

    private void showProgress()
    {
        progressScreen.setVisibility(View.VISIBLE);
        // Returning true consumes every touch, so the controls underneath cannot start a second
        // check while one runs.
        progressScreen.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return true;
            }
        });
    }

    private void hideProgress()
    {
        progressScreen.setOnTouchListener(null);
        progressScreen.setVisibility(View.GONE);
    }

    private void registerHandler()
    {
        MOJApplication app = (MOJApplication) getActivity().getApplication();

        app.getServiceHub().runCheck(handler);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // NOLOGIN defaults to false when no arguments were given.
        noLogin = (getArguments() != null) ? getArguments().getBoolean("NOLOGIN") : false;

        int orientation;
        MOJApplication app = (MOJApplication) getActivity().getApplication();
        // Tablets may rotate freely; other devices are locked to portrait.
        if (app.isTablet())
        {
            orientation = ActivityInfo.SCREEN_ORIENTATION_USER;
        }
        else
        {
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        getActivity().setRequestedOrientation(orientation);

        View view = inflater.inflate(R.layout.fragment_p2pcheck_exec, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        execButton = (TextView) view.findViewById(R.id.p2pcheck_exec_button);
        execButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                startCheck();
            }
        });

        backButton = (ImageView) view.findViewById(R.id.p2pcheck_back_img);

        // Without login, the back button asks for a retry; otherwise it opens the side menu and
        // shows the menu icon and label.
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
                    MOJBrowserActivity activity = (MOJBrowserActivity) getActivity();
                    if (activity != null)
                    {
                        activity.openSideMenu();
                    }
                }
            });
            backButton.setImageResource(R.drawable.btn_menu);
            ((TextView) view.findViewById(R.id.p2pcheck_back_label)).setText(R.string.label_menu);
        }

        progressScreen = (FrameLayout) view.findViewById(R.id.progress_screen);

        apiClient = ((MOJApplication) getActivity().getApplicationContext()).getDigaApiClient();

        // Default result delivered when the check ends before the server returns status 1.
        String errorMessage = getActivity().getApplication().getApplicationContext()
                .getString(R.string.error_message_connect_err);
        result = new CheckResult(errorMessage, "NG");
    }
}
