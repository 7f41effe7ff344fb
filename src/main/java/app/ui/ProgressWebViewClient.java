package app.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/*******************************************************************************
 * WebViewClient with ProgressBar
 ******************************************************************************/
public class ProgressWebViewClient extends WebViewClient {
	/**
	 * May be null until setProgressBar is called; each callback checks it, so the client works
	 * without a bar.
	 */
	private ProgressBar progressBar;
	
	public void setProgressBar(ProgressBar progressBar){
		this.progressBar = progressBar;
	}
	
	public void showProgress(){
		if ( this.progressBar != null )
			this.progressBar.setVisibility(View.VISIBLE);
	}
	
    @Override
    public void onPageFinished(WebView view, String url){
	    	// INVISIBLE rather than GONE, so the bar keeps its layout space and the page below it
	    	// does not shift.
	    	if ( progressBar != null )
	    		progressBar.setVisibility(View.INVISIBLE);
    	};
    	
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon){
    		super.onPageStarted(view, url, favicon);
    		if ( progressBar != null )
    			progressBar.setVisibility(View.VISIBLE);
		};
		
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	    	if ( progressBar != null )
				progressBar.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Request-based error overload for newer platforms; both overloads hide the bar so a failed
	 * load does not leave it showing.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.N)
	public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
		if ( progressBar != null )
			progressBar.setVisibility(View.INVISIBLE);
	}
	
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url){
    	if( url.startsWith("market://")){
    		Intent intent = new Intent(Intent.ACTION_VIEW);
    		intent.setData(Uri.parse(url));
    		((Activity) view.getContext()).startActivity(intent);
    		// Returning true stops the WebView from loading the market URL itself.
    		return true;
    	}
    	else{
    		return super.shouldOverrideUrlLoading(view, url);
    	}
    	
    };
}
