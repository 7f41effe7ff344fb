/*
 * Start screen of a P2P check built on BaseP2pCheckFragment: Continue calls the base's notifyBack
 * and Skip calls notifyFinish. onCreateView reads the NOLOGIN argument and sets orientation, and
 * onViewCreated, called by the framework afterward, uses that flag to choose the header. With
 * NOLOGIN set, the back image is hidden and Skip stays visible; otherwise the header image becomes
 * a menu button that opens the activity's side menu, and Skip is hidden.
 */
package app.ui.fragment;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.activity.BaseP2pCheckFragment;
import com.zennolor.avc.diga.main.activity.MOJBrowserActivity;
import com.zennolor.avc.diga.moj.R;

public class P2pCheckFragment extends BaseP2pCheckFragment {

    private ImageView startImage;
    private TextView continueButton;
    private TextView skipButton;
    private ImageView backImage;
    /**
     * Stays false when there are no arguments or the NOLOGIN key is absent, since
     * Bundle.getBoolean then returns false.
     */
    private boolean noLogin = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (getArguments() != null) {
            noLogin = getArguments().getBoolean("NOLOGIN");
        }

        if (((MOJApplication)getActivity().getApplication()).isTablet()) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        return inflater.inflate(R.layout.fragment_p2pcheck_top, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        startImage = view.findViewById(R.id.p2pcheck_start_img);
        startImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.img_p2p_check));

        continueButton = view.findViewById(R.id.p2pcheck_continue_button);
        // Both buttons only call the base class; they do not navigate here.
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notifyBack();
            }
        });

        skipButton = view.findViewById(R.id.p2pcheck_skip_button);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notifyFinish();
            }
        });

        backImage = view.findViewById(R.id.p2pcheck_back_img);

        // Without login there is no side menu to open, so the header image is hidden rather than
        // given a listener.
        if (noLogin) {
            backImage.setVisibility(View.GONE);
        } else {

            backImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // getActivity can return null if the fragment is detached when the tap
                    // arrives, so the menu is opened only with a live activity.
                    MOJBrowserActivity activity = (MOJBrowserActivity) getActivity();
                    if (activity != null) {
                        activity.openSideMenu();
                    }
                }
            });
            backImage.setImageResource(R.drawable.btn_menu);
            ((TextView) view.findViewById(R.id.p2pcheck_back_label)).setText(R.string.label_menu);

            // Skip is offered only in the no-login case.
            skipButton.setVisibility(View.GONE);
        }
    }

}
