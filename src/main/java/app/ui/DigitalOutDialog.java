/*
 * A full-screen dialog with a transparent background that back presses and outside taps cannot
 * close. Its OK button and border start hidden and disabled. showControls reveals and enables
 * them, hideControls reverses that, and the caller supplies the OK action through
 * setOkClickListener.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zennolor.avc.diga.moj.R;

// 機器未接続、または、外部出力自動検出時の表示ダイアログ
public class DigitalOutDialog extends Dialog{
    
    private View border=null;
    private TextView okButton=null;
    
    public DigitalOutDialog(Context context){
        super(context);
        // Must come before setContentView, because window features cannot be requested after
        // content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.digital_out_detect_dialog);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        this.setCanceledOnTouchOutside(false);
        setCancelable(false);
        okButton=(TextView)findViewById(R.id.digital_out_detect_dialog_ok_button);
        border=findViewById(R.id.digital_out_detect_dialog_border);
        hideControls();
    }
    
    public void hideControls(){
        border.setVisibility(View.INVISIBLE);
        okButton.setVisibility(View.INVISIBLE);
        // Since the dialog cannot be cancelled, users have no button to close it until
        // showControls runs.
        okButton.setEnabled(false);
    }
    
    public void showControls(){
        border.setVisibility(View.VISIBLE);
        okButton.setVisibility(View.VISIBLE);
        okButton.setEnabled(true);
    }
    
    public void setOkClickListener(View.OnClickListener listener){
        okButton.setOnClickListener(listener);
    }
}
