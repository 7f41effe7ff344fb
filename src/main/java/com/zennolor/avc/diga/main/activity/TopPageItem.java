package com.zennolor.avc.diga.main.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * One page of the top (welcome) pager: the string resources above and below the picture and the
 * picture's drawable resource. The top text may be null.
 */
public class TopPageItem {
    private final Integer topText;
    private final Integer image;
    private final Integer bottomText;

    public TopPageItem(Integer topText, Integer image, Integer bottomText) {
        this.topText = topText;
        this.image = image;
        this.bottomText = bottomText;
    }

    public Integer getTopText() {
        return topText;
    }

    public Integer getBottomText() {
        return bottomText;
    }

    /**
     * Decodes the page's picture with the activity's resources.
     */
    public Bitmap getImage(Activity activity) {
        return BitmapFactory.decodeResource(activity.getResources(), image.intValue());
    }
}
