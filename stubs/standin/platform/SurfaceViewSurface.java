// Stand-in for the surface a phone gives a SurfaceView once the view is attached: Robolectric's
// SurfaceView shadow has a holder whose getSurface() is always null, so a player has nothing to
// render to and never reports a picture size.
package standin.platform;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Robolectric's SurfaceView shadow with a holder that has a surface once it is created, as on a
 * phone; listed in robolectric.properties.
 */
@Implements(SurfaceView.class)
public class SurfaceViewSurface extends ShadowSurfaceView {
    private final Holder holder = new Holder();

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public Holder getFakeSurfaceHolder() {
        return holder;
    }

    /** Robolectric's fake holder, with no surface until {@link #create()}, as before a view is attached. */
    public static class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
        private Surface surface;

        /**
         * Makes the surface (on a SurfaceTexture, where the platform's compositor would give one)
         * and tells each callback it was created, as the platform does once the view is attached.
         */
        public void create() {
            surface = new Surface(new SurfaceTexture(0));
            for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(getCallbacks())) {
                callback.surfaceCreated(this);
            }
        }

        @Override
        public Surface getSurface() {
            return surface;
        }
    }
}
