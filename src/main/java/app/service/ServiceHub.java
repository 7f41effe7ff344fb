package app.service;

import android.os.Handler;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.p2pchk.jni.P2PCheckJNI;
import com.zennolor.avc.diga.main.p2pchk.msg.BaseJniMessage;
import com.zennolor.avc.diga.main.p2pchk.msg.P2PCheckResult;
import com.zennolor.avc.diga.main.p2pchk.msg.Results;

/**
 * Services the application hands out through getServiceHub(): resume points kept on the
 * recorder, the SSO switch of sign-in, and the P2P connectivity check.
 */
public class ServiceHub {

    /**
     * System property that turns the SSO step of sign-in off when set to "false".
     */
    public static final String PROP_SSO_ENABLED = "app.config.ssoEnabled";

    private MOJApplication app;

    public ServiceHub(MOJApplication app) {
        this.app = app;
    }

    /**
     * The resume point the recorder at url keeps for the file at path, as a timecode.
     */
    public String getResumePoint(String url, String path) {
        return app.getDlnaConnect().getResumePoint(url, path);
    }

    /**
     * Stores the resume point (a timecode) for key on the recorder at url.
     */
    public void setResumePoint(String url, String key, String resumePoint) {
        app.getDlnaConnect().updateResumePoint(url, key, resumePoint);
    }

    /**
     * True unless the SSO step is switched off by PROP_SSO_ENABLED.
     */
    public boolean isSsoEnabled() {
        return !"false".equals(System.getProperty(PROP_SSO_ENABLED));
    }

    /**
     * Runs the P2P connectivity check on its own thread. The handler then gets what 1 with the
     * parsed Results in obj and the router count in arg1, or what 0 when the check gave no
     * result.
     */
    public void runCheck(final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                P2PCheckResult result = new P2PCheckJNI().execute(app.getProductId(), app.getVendorId(),
                        new int[1], new int[1], new int[1], 0, new byte[0]);
                byte[] binary = (result != null) ? result.getBinary() : null;
                Results results = (binary != null) ? BaseJniMessage.parse(binary, 0, binary.length, Results.class) : null;
                if (results == null) {
                    handler.sendEmptyMessage(0);
                    return;
                }
                handler.sendMessage(handler.obtainMessage(1, result.getRouterNum(), 0, results));
            }
        }).start();
    }
}
