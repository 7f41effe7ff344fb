/*
 * Routes menu events either to a web-side callback or to an offline callback, chosen by the
 * isActive flag of each call. When the chosen route has no receiver, it shows a short toast
 * instead. The web route also needs a callback function name, which setCallback reads from the
 * connection state, so setCallback must run before web events are delivered.
 */
package app.ui;

import android.content.Context;
import android.widget.Toast;

import app.parse.ConnectionState;

public class MenuBridge {

    private Context context;
    private String pendingName = null;
    private MenuBridgeCallback webCallback = null;
    private MenuBridgeCallback offlineCallback = null;
    private String callbackFunction = null;

    public interface MenuBridgeCallback {
        void onEvent(Object... values);
        void onMenuDismiss();
        void onMessage(String message);
    }

    public MenuBridge(Context context) { this.context = context; }

    public void onMenuIconPressed(ConnectionState connectionState, boolean isActive) {
        if (isActive) {
            // An empty or missing function name counts as no web receiver, so the toast is shown
            // instead.
            if (webCallback != null && callbackFunction != null && !callbackFunction.isEmpty()) {
                webCallback.onEvent(callbackFunction, "icon_pressed");
                return;
            }
            Toast.makeText(context, "menu icon pressed.", Toast.LENGTH_SHORT).show();
        } else {
            if (offlineCallback != null) {
                // The offline route has no function name, so null takes its place as the first
                // value.
                offlineCallback.onEvent(null, "icon_pressed");
            } else
                Toast.makeText(context, "menu icon pressed in offline.", Toast.LENGTH_SHORT).show();
        }
    }

    public void onItemSelected(String qry, String summary, boolean isActive, boolean canceled) {
        if (isActive) {
            if (webCallback != null && callbackFunction != null && !callbackFunction.isEmpty()) {
                // A canceled selection is reported as a menu dismissal rather than an item event,
                // and carries no query or summary.
                if (canceled) {
                    webCallback.onMenuDismiss();
                } else {
                    webCallback.onEvent(callbackFunction, "item_selected", qry, summary);
                }
                return;
            }
            Toast.makeText(context, summary+" "+qry+" selected.", Toast.LENGTH_SHORT).show();
        } else {
            if (offlineCallback != null) {
                if (canceled) {
                    offlineCallback.onMenuDismiss();
                } else {
                    offlineCallback.onEvent(null, "item_selected", qry, summary);
                }
            } else
                Toast.makeText(context, summary+" "+qry+" selected in offline.", Toast.LENGTH_SHORT).show();
        }
    }
    public void sendResult(String data) {
        // Only the web callback receives results; nothing happens when none is set.
        if (webCallback != null) { webCallback.onMessage(data); }
    }

    public void setCallback(ConnectionState connectionState, MenuBridgeCallback callback) {
        this.callbackFunction = connectionState.getString("callbackFunction");
        this.webCallback = callback;
    }

    public void setOfflineCallback(MenuBridgeCallback callback) {
        this.offlineCallback = callback;
    }
}
