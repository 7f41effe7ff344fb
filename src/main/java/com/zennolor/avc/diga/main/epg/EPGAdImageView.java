/*
 * Downloads an ad image on a background thread and shows it scaled to a width derived from the
 * screen, keeping the aspect ratio and sizing the view to match. attachActivity must run before
 * loadImage or refresh, since the activity supplies the display metrics and the UI thread the
 * result is posted to. refresh re-reads the metrics before loading again.
 */
package com.zennolor.avc.diga.main.epg;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zennolor.avc.diga.main.MOJApplication;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class EPGAdImageView extends ImageView {

    /***********************************
     * Local Variables
     ***********************************/
    private String imageUrl;
    private String webUrl;
    private Bitmap bitmap = null;
    /**
     * Target width in density-independent units; it is multiplied by density to get pixels.
     */
    private int adWidth = 728;
    private Activity activity;
    private int screenShortSide;
    private float density;

    /***********************************
     * Constructor
     ***********************************/
    public EPGAdImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /*********************************
     * Private Methods
     ********************************/
    private void updateScreenMetrics(){
        MOJApplication app = ((MOJApplication) activity.getApplicationContext()) ;
        DisplayMetrics metrics = app.getDisplayMetrics(activity);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // Taking the shorter side gives the same width whichever way the screen is turned.
        screenShortSide = width < height ? width : height;
        density = metrics.density;
    }

    /*********************************
     * Getter/Setter
     ********************************/
    public void setImageUrl(String imageUrl){
        this.imageUrl = imageUrl;
    }

    public void setWebUrl(String webUrl){
        this.webUrl = webUrl;
    }

    public String getWebUrl(){
        return webUrl;
    }

    public void loadImage(){
        // With no URL nothing is fetched and the current image stays.
        if(imageUrl!=null){
            new Thread(new Runnable() {
                public void run() {
                    // A failed connection or decode is caught below and leaves the view as it was.
                    try {
                        HttpURLConnection conn= (HttpURLConnection)new URL(imageUrl).openConnection();
                        conn.setRequestMethod("GET");
                        conn.connect();
                        InputStream is = conn.getInputStream();
                        // decodeStream yields null for data it cannot decode, which the UI step
                        // checks before scaling.
                        bitmap = BitmapFactory.decodeStream(is);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(bitmap == null) return;
                                int bitmapWidth = bitmap.getWidth();
                                int bitmapHeight = bitmap.getHeight();
                                // Width is the short side, capped at adWidth in pixels: at 1080 px
                                // and density 2.625 the cap is 1911, so 1080 is used, and a 728x90
                                // image gets height 1080*90/728 = 133 after integer division.
                                int imageWidth = screenShortSide > adWidth * density ? (int)(adWidth * density) : screenShortSide;
                                setImageBitmap(Bitmap.createScaledBitmap(bitmap,imageWidth,imageWidth * bitmapHeight / bitmapWidth, false));
                                ViewGroup.LayoutParams layout = EPGAdImageView.this.getLayoutParams();
                                // The layout params get the same size as the scaled bitmap so the
                                // view wraps it exactly.
                                layout.width = imageWidth;
                                layout.height = imageWidth * bitmapHeight / bitmapWidth;
                                EPGAdImageView.this.setLayoutParams(layout);
                            }
                        });
                        is.close();
                    }catch(Exception e){

                    }
                }
            }).start();
        }
    }

    public void attachActivity(Activity activity){
        this.activity = activity;
        updateScreenMetrics();
    }

    public void refresh(){
        updateScreenMetrics();
        loadImage();
    }
}
