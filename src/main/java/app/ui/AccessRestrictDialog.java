/*
 * Shows a full-width dialog for an access restriction that cannot be cancelled, with buttons for
 * offline mode, more information and re-login, and reports each choice to a listener. onCreateView
 * reads the message, the overload flag and the restriction value from the arguments. It binds the
 * listener to the target fragment, or to the host activity when no target is set. The listener is
 * held weakly and cleared on detach, so every callback checks both the reference and what it
 * points to. The offline and re-login choices dismiss the dialog, which also fires onDismissed;
 * the information button leaves it open.
 */
package app.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.activity.LoginSelectActivity;
import com.zennolor.avc.diga.main.activity.MOJBrowserActivity;
import com.zennolor.avc.diga.moj.R;

import java.lang.ref.WeakReference;

public class AccessRestrictDialog extends DialogFragment
        implements View.OnClickListener {

    /**
     * AccessRestrictDialogの通知リスナー
     */
    public static interface AccessRestrictListener {
        /**
         * オフラインモードを回答時の通知
         */
        void onUseOfflineMode();

        /**
         * ダイアログを閉じた際の通知
         */
        void onDismissed();

        /**
         * エラー時の情報参照
         */
        void onSeeInformation();

        /**
         * 再ログイン指示かつダイアログを閉じた際の通知
         */
        void onRelogin(String restriction);

    }

    // Interface
    private WeakReference<AccessRestrictListener> listenerRef = null;
    // View
    private TextView description;
    private TextView offlineButton;
    private TextView infoButton;
    private TextView reloginButton;

    /**
     * Taken from the RESTRICT argument and passed back unchanged through onRelogin.
     */
    private String restriction;

    /**
     * Objects that do not implement the listener are ignored, and any earlier reference is left in
     * place.
     */
    public void setTarget(Object target) {
        if (target instanceof AccessRestrictListener) {
            listenerRef = new WeakReference<AccessRestrictListener>(
                    (AccessRestrictListener) target);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // MATCHPARENTはコード側から指定が必要
        Dialog dialog = getDialog();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(
                (android.view.WindowManager.LayoutParams) params);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.use_offline_mode: {
                if (listenerRef != null) {
                    AccessRestrictListener listener = listenerRef.get();
                    if (listener != null) {
                        listener.onUseOfflineMode();
                    }
                }
            }
            break;
            case R.id.see_information: {
                if (listenerRef != null) {
                    AccessRestrictListener listener = listenerRef.get();
                    if (listener != null) {
                        listener.onSeeInformation();
                    }
                }
                // Returns without dismissing, so the dialog stays open after onSeeInformation.
                return;
            }
            case R.id.re_login:
                MOJApplication app = (MOJApplication) getActivity().getApplication();
                long lastSyncTime = app.getLastLoginRestrictedTime();
                long now = System.currentTimeMillis();
                // Milliseconds since the time the application recorded. Example: a time recorded
                // 10000 ms ago falls inside the window, so the page reloads and the dialog stays.
                // A stored 0 gives waitTime equal to now, which fails the check and takes the
                // normal re-login path.
                long waitTime = now - lastSyncTime;

                // 二重ログイン防止のため、前回のログインから60秒以内の場合は
                // Activityを再起動またはWebを再読み込みしてAccessRestrictDialogを閉じない。
                if (0 < waitTime && waitTime < 60000) {
                    // Only these two activity types get a retry. With any other host, nothing
                    // happens and the dialog stays open.
                    if (getActivity() instanceof MOJBrowserActivity) {
                        ((MOJBrowserActivity) getActivity()).reloadPage();
                    } else {
                        if (getActivity() instanceof LoginSelectActivity) {
                            ((LoginSelectActivity) getActivity()).restartLogin();
                        }
                    }
                    return;
                }

                // This is the normal path. Clearing the stored time afterwards means the next
                // press is not treated as a repeat within the window.
                if (listenerRef != null) {
                    AccessRestrictListener listener = listenerRef.get();
                    if (listener != null) {
                        listener.onRelogin(restriction);
                    }
                }
                // ログイン時刻をリセット
                app.setLastLoginRestrictedTime(0);
                break;
            // Clicks from any other view are ignored and do not dismiss the dialog.
            default:
                return;
        }
        // dismiss leads to onDismiss, so the listener also receives onDismissed after
        // onUseOfflineMode or onRelogin.
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // テーマ指定
        setStyle(STYLE_NO_TITLE, R.style.Theme_SubMenuDialog);
    }

    /*
     * @see android.app.DialogFragment#onCreateDialog(android.os.Bundle)
     */
    @Override
    public Dialog onCreateDialog(Bundle state) {
        Dialog dialog = super.onCreateDialog(state);
        return dialog;
    }

    /*
     * @see android.app.Fragment#onCreateView(android.view.LayoutInflater,
     * android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_access_restrict,
                container, false);
        // A target fragment that is not a listener leaves the dialog with no listener at all. The
        // activity is used only when no target fragment is set.
        Fragment target = getTargetFragment();
        if (target != null) {
            if (target instanceof AccessRestrictListener) {
                setTarget(target);
            }
        } else {
            setTarget(getActivity());
        }

        boolean isErrorMsg = false;
        String errorMsg = null;

        // With no arguments, the message is empty, the information button is shown and restriction
        // stays null.
        if (getArguments() != null) {
            isErrorMsg = getArguments().getBoolean("IS_SERVER_OVERLOADED");
            errorMsg = getArguments().getString("IS_ERROR_MSG");
            getArguments().getString("IS_ERROR_CODE");
            restriction = getArguments().getString("RESTRICT");
        }
        description = (TextView) view
                .findViewById(R.id.access_restrict_description);
        description.setText(errorMsg);
        offlineButton = (TextView) view.findViewById(R.id.use_offline_mode);
        offlineButton.setOnClickListener(this);
        infoButton = (TextView) view.findViewById(R.id.see_information);
        // For the server-overload case, the information button is hidden and its click handler
        // removed.
        if (isErrorMsg) {
            infoButton.setVisibility(View.GONE);
            infoButton.setOnClickListener(null);
        } else {
            infoButton.setVisibility(View.VISIBLE);
            infoButton.setOnClickListener(this);
        }
        reloginButton = (TextView) view.findViewById(R.id.re_login);
        reloginButton.setOnClickListener(this);

        // View位置の調整
        getDialog().getWindow().setGravity(Gravity.CENTER);
        // Back presses and outside taps cannot close the dialog, so only the button paths above
        // dismiss it.
        setCancelable(false);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that callbacks arriving after detach, including onDismiss, reach no listener.
        listenerRef = null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listenerRef != null) {
            AccessRestrictListener listener = listenerRef.get();
            if (listener != null) {
                listener.onDismissed();
            }
        }
    }
}
