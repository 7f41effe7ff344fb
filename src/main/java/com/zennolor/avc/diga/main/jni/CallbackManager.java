/*
 * Singleton that delivers DLNA command callbacks to registered listeners through an Android
 * Handler. publishCallback wraps a command and its IntHolder payload in a Message, optionally
 * delayed, and handleMessage offers it to the listeners in registration order until one returns
 * true. The listener list is a plain LinkedList, read by the handler and changed by add and remove
 * with no locking.
 */
package com.zennolor.avc.diga.main.jni;

import android.os.Handler;
import android.os.Message;

import java.util.LinkedList;

import app.dlna.control.IntHolder;

public class CallbackManager {
    private static CallbackManager mInstance = new CallbackManager();

    private LinkedList<CallbackListener> mCallbackListener = new LinkedList<>();
    /**
     * The no-argument Handler binds to the looper of the thread that first loads this class,
     * because the singleton is built in a static initializer, so every callback runs on that
     * thread.
     */
    private Handler mCallbackHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            CallbackMessage message = (CallbackMessage)msg.obj;
            final int command = message.command;
            final IntHolder payload = message.payload;

            // Stop at the first listener that handles the callback
            for(CallbackListener listener : mCallbackListener) {
                // Returning true consumes the callback, and listeners later in the list never see
                // it.
                if(listener.onDLNACmdCallback(command, payload)) {
                    break;
                }
            }
        }
    };

    public static CallbackManager getInstance() {
        return mInstance;
    }

    public interface CallbackListener {
        boolean onDLNACmdCallback(final int command, final IntHolder object);
    }

    public boolean addCallbackListener(CallbackListener listener) {
        if(mCallbackListener == null || listener == null) {
            return false;
        }
        // A listener that is already registered is not added twice and still gets true, so it
        // receives each callback at most once.
        if(mCallbackListener.contains(listener)) {
            return true;
        }
        mCallbackListener.add(listener);
        return true;
    }

    public boolean publishCallback(final int cmd, final IntHolder payload) {
        return publishCallback(cmd, payload, 0);
    }

    /**
     * The delay is in milliseconds; 0 only queues the message, so listeners run later on the
     * handler thread, never inside this call.
     */
    public boolean publishCallback(final int cmd, final IntHolder payload, long delayMs) {

        Message msg = Message.obtain();
        CallbackMessage message = new CallbackMessage();
        message.command = cmd;
        message.payload = payload;
        msg.obj = message;
        mCallbackHandler.sendMessageDelayed(msg, delayMs);

        return true;
    }

    public boolean removeCallbackListener(CallbackListener listener) {
        if(listener == null || mCallbackListener == null) {
            return false;
        }
        // Returns true even when the listener was not registered.
        mCallbackListener.remove(listener);
        return true;
    }


    private class CallbackMessage {
        int command;
        IntHolder payload;
    }
}
