/*
 * Collects finished play-log sessions in arrival order and uploads them one at a time.
 * closeSession appends a session under the lock, and sendPending starts an upload chain only when
 * none is running. Each handler message uploads the head session; on status 1 that session is
 * removed and another message is posted until the list is empty, which clears the sending flag.
 * openSession only builds a session bound to this queue's context, and that session is not queued
 * until it is passed to closeSession.
 */
package player;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import app.parse.ConnectionState;
import app.parse.MediaItem;
import app.remote.DigaApiClient;

import java.util.ArrayList;

import org.json.JSONObject;

public class PlaylogQueue {

    private ArrayList<PlaylogSession> sessions;
    /**
     * True from the moment sendPending posts the first message until the chain ends, so repeated
     * sendPending calls do not start a second chain.
     */
    private boolean sending = false;
    private Context context;
    private Object lock = new Object();
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (sessions.size() > 0) {
                sessions.get(0).upload(new DigaApiClient.BatchCallback() {
                    @Override
                    public void onResult(int status, JSONObject data) {
                        // 1 means the upload succeeded
                        if (status == 1) {
                            synchronized (lock) {
                                sessions.remove(0);

                                if (sessions.size() != 0) {
                                    handler.sendEmptyMessage(0);
                                } else {
                                    sending = false;
                                }
                            }

                        } else {
                            // On failure the head session stays queued and the chain stops. A
                            // later sendPending retries that same session.
                            sending = false;
                        }
                    }
                });
            }
        }
    };

    public PlaylogQueue(Context context) {
        this.sessions = new ArrayList<>();
        this.context = context;
    }

    public void closeSession(PlaylogSession session) {
        synchronized (lock) {
            sessions.add(session);
        }
    }

    public PlaylogSession openSession(ConnectionState playerInfo, MediaItem config) {
        return new PlaylogSession(context, playerInfo, config);
    }

    public void sendPending() {
        synchronized (lock) {
            if (!sending && sessions.size() > 0) {
                handler.sendEmptyMessage(0);
                sending = true;
            }
        }
    }
}
