package com.zennolor.avc.diga.main.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import java.io.InputStream;
import java.net.URL;

/**
 * An ImageView that shows a picture fetched from a URL.
 */
public class WebImageView extends android.widget.ImageView {

    public WebImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Downloads the picture at url on its own thread and shows it once decoded. A failed download
     * leaves the view as it was.
     */
    public void setImage(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream stream = new URL(url).openStream();
                    final Bitmap bitmap = BitmapFactory.decodeStream(stream);
                    stream.close();
                    post(new Runnable() {
                        @Override
                        public void run() {
                            setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
