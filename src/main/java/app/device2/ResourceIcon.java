/*
 * Holds three resource ids and lazily decodes the second one into a cached bitmap; the other two
 * are only handed back by getters.
 */
package app.device2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ResourceIcon {
	private Integer normalId;
	private Integer resourceId;
	private Integer pressedId;
	
	private Bitmap cachedBitmap = null;
	
	public ResourceIcon(Integer normalId, Integer resourceId, Integer pressedId) {
		this.normalId = normalId;
		this.resourceId = resourceId;
		this.pressedId = pressedId;
	}

	public Bitmap loadBitmap(Activity activity) {
	    // The first successful decode is cached, so later calls ignore the activity passed; a null
	    // decode result is retried on the next call.
	    if(cachedBitmap == null) {
    		BitmapFactory.Options options = new BitmapFactory.Options();
    		// Turns off density scaling so the bitmap keeps the resource's own pixel size.
    		options.inScaled = false;
    		cachedBitmap = BitmapFactory.decodeResource(activity.getResources(), resourceId, options);
    	}
    	return this.cachedBitmap;
	}
	
	public Integer getPressedId() {
		return pressedId;
	}
	
	public Integer getNormalId() {
	    return normalId;
	}
}
