/*
 * Assembles an alert dialog whose title and body are HTML strings rendered in WebViews, with
 * optional cancel and positive-button callbacks. Each setter configures the shared builder, so all
 * of them must be called before build, which creates the dialog from whatever has been set.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

public class WebDialogBuilder {
    private Context context;
    private AlertDialog.Builder builder = null;

    public WebDialogBuilder(Context context) {
        this.context = context;
        builder = new AlertDialog.Builder(context);
    }

    /**
     * Each WebView renders the given HTML from memory with scripts, zoom, DOM storage and file
     * access disabled. Its background is transparent so the dialog's own background shows through.
     */
    private WebView createWebView(final Context context, String content) {
        final WebView webview = new WebView(context);
        webview.setBackgroundColor(Color.TRANSPARENT);
        webview.getSettings().setJavaScriptEnabled(false);
        webview.getSettings().setBuiltInZoomControls(false);
        webview.getSettings().setSupportZoom(false);
        webview.getSettings().setDisplayZoomControls(false);
        webview.getSettings().setLoadWithOverviewMode(false);
        webview.getSettings().setUseWideViewPort(false);
        webview.getSettings().setDomStorageEnabled(false);
        webview.getSettings().setAllowFileAccess(false);
        webview.removeJavascriptInterface("searchBoxJavaBridge_");
        webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // The stored context is cast to Activity here, so the builder must be constructed with an
        // activity, or this line throws ClassCastException.
        webview.setWebViewClient(new ContentWebViewClient((Activity) this.context));
        // Loads the string itself as UTF-8 HTML, with both the base URL and the history URL left
        // null.
        webview.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
        return webview;
    }

    public Dialog build() { return builder.create(); }

    public void setCancelable(boolean cancellable) {
        builder.setCancelable(cancellable);
    }

    public void setContent(String title, String text) {
        LinearLayout vcontent = new LinearLayout(context);
        vcontent.setOrientation(LinearLayout.VERTICAL);
        // A null title leaves the builder's title untouched, so only the body WebView is added.
        if (title != null) {
            WebView dtitle = createWebView(context, title);
            dtitle.setVisibility(View.VISIBLE);
            builder.setCustomTitle(dtitle);
        }
        WebView dtext = createWebView(context, text);
        dtext.setVerticalScrollBarEnabled(false);
        dtext.setVisibility(View.VISIBLE);
        vcontent.addView(dtext, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        builder.setView(vcontent);
    }

    public void setOnCancelListener(final Runnable listener) {
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // A null Runnable is allowed; in that case the cancel event is ignored.
                if (listener != null) { listener.run(); }
            }
        });
    }

    public void setPositiveButton(String text, final Runnable listener) {
        builder.setPositiveButton(text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (listener != null) { listener.run(); }
            }
        });
    }
}
