/*
 * An ImageView that loads a service image from a URL on a background thread, then on the UI thread
 * shows the bitmap and resizes itself to the fixed image dimensions. setActivity must be called
 * before setImageUrl, since both the UI-thread hop and the resource lookups go through that
 * activity. A null URL does nothing.
 */
package com.zennolor.avc.diga.main.epg;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zennolor.avc.diga.moj.R;

import java.io.InputStream;
import java.net.URL;

public class ServiceImageView extends ImageView {

    private Activity activity = null;

    public ServiceImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Each call starts its own thread and nothing cancels an earlier one, so whichever download
     * finishes last sets the image.
     */
    public void setImageUrl(final String url) {
        if (null != url) {
            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        URL u = new URL(url);
                        InputStream is = u.openStream();
                        // The stream is read and decoded off the UI thread, and it is closed only
                        // after decoding returns.
                        final Bitmap bitmap = BitmapFactory.decodeStream(is);
                        is.close();
                        // The bitmap and the layout params may only be changed on the UI thread,
                        // so the result is posted there.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ServiceImageView.this.setImageBitmap(bitmap);
                                ViewGroup.LayoutParams params = ServiceImageView.this.getLayoutParams();
                                // Sets the size after the bitmap, so the view takes the fixed
                                // dimensions whatever the image's own size.
                                params.width = (int)activity.getResources().getDimension(R.dimen.epg_service_image_width);
                                params.height = (int)activity.getResources().getDimension(R.dimen.epg_service_image_height);
                                ServiceImageView.this.setLayoutParams(params);
                            }
                        });
                    }
                    catch (Exception e) {}
                }
            });
            th.start();
        }
    }
}
