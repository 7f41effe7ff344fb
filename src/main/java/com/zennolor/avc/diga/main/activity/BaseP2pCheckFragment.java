/*
 * Base class for the P2P check screens: a subclass calls notifyFinish, notifyBack, notifyRetry or
 * deliverResult, and each call is forwarded to the single P2pCheckListener set through
 * setListener. While no listener is set, each call does nothing. CheckResult carries a message and
 * a status between the screens.
 */
package com.zennolor.avc.diga.main.activity;

import android.app.Fragment;

import java.io.Serializable;

public class BaseP2pCheckFragment extends Fragment
{
    private P2pCheckListener listener = null;

    /**
     * Serializable so it can travel in an argument Bundle; the result screen reads it back with
     * getSerializable under the key RESULT.
     */
    public static class CheckResult implements Serializable
    {
        private String message;
        private String status;

        public CheckResult(String msg, String stat)
        {
            message = msg;
            status = stat;
        }

        public String getStatus()
        {
            return status;
        }

        public String getMessage()
        {
            return message;
        }
    }

    public void notifyFinish()
    {
        if (listener != null)
        {
            listener.onFinish();
        }
    }

    public void notifyBack()
    {
        if (listener != null)
        {
            listener.onBack();
        }
    }

    public void notifyRetry()
    {
        if (listener != null)
        {
            listener.onRetry();
        }
    }

    public void deliverResult(CheckResult result)
    {
        if (listener != null)
        {
            listener.onResult(result);
        }
    }

    public void setListener(P2pCheckListener listener)
    {
        this.listener = listener;
    }

    public interface P2pCheckListener
    {
        void onFinish();

        void onBack();

        void onResult(CheckResult result);

        void onRetry();
    }
}
