package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;

import com.zennolor.avc.diga.moj.R;

/**
 * A progress dialog shown while a request runs. The user cannot cancel it; the caller dismisses
 * it when the work ends.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.loading);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
}
