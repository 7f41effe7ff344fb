/*
 * Settings screen for choosing a playback method and a buffer length, both stored on the
 * MOJApplication object rather than in the fragment. onCreateView binds every row to onClick,
 * hides the play-mode menu in single mode and paints the current choices. Each click writes the
 * new value to the application and then repaints that group's check marks from what the
 * application returns. A reset link opens InitialStateDialog, and onConfirm restores the primary
 * method and the default buffer. The screen slides horizontally by the container width, and the
 * Back key or the back image pops it off the back stack.
 */
package app.ui.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.moj.R;

import app.ui.InitialStateDialog;

public class AdvancedSettingFragment extends SubMenuFragment implements OnClickListener, InitialStateDialog.InitialStateListener
{
    private LinearLayout playModeOneLayout;
    private LinearLayout playModeTwoLayout;
    private LinearLayout largeBufferLayout;
    private LinearLayout mediumBufferLayout;
    private LinearLayout smallBufferLayout;

    private ImageView advancedBackImage;
    private ImageView playModeOneCheck;
    private ImageView playModeTwoCheck;
    private ImageView largeBufferCheck;
    private ImageView mediumBufferCheck;
    private ImageView smallBufferCheck;

    private TextView initAdvancedSettingText;

    /**
     * Created in onCreateView, so dismissDialog and isDialogShowing dereference it and must only
     * be called after the view has been created.
     */
    private InitialStateDialog bufferDialog;

    /**
     * Container width captured in onCreateView and used as the off-screen x position for the slide
     * animations; it stays 0 until then, so an animation run before that would not move the view.
     */
    private int slideWidth = 0;

    /**
     * Cancels the reset dialog only when it exists and is showing; otherwise it does nothing.
     */
    public void dismissDialog()
    {
        Dialog preview = bufferDialog.getDialog();

        if (preview != null && preview.isShowing())
        {

            preview.cancel();
        }
    }

    /**
     * Returns false when the dialog fragment has no Dialog yet, for example before it has ever
     * been shown.
     */
    public boolean isDialogShowing()
    {
        Dialog preview = bufferDialog.getDialog();

        return preview != null ? preview.isShowing() : false;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    @Override
    public void onClick(View view)
    {

        MOJApplication mojApp;

        // Each choice is written to the application first and the check marks are then rebuilt by
        // reading it back, so the marks always show the stored value rather than the tapped row.
        switch (view.getId())
        {
            case R.id.play_mode_one_layout:
                ((MOJApplication) getActivity().getApplication()).setPlaybackMethod("METHOD1");
                updatePlayModeChecks();
                break;

            case R.id.play_mode_two_layout:
                ((MOJApplication) getActivity().getApplication()).setPlaybackMethod("METHOD2");
                updatePlayModeChecks();
                break;

            // Buffer rows map to 9, 6 and 4 seconds; updateBufferChecks shows the small mark for
            // any value other than 9 or 6.
            case R.id.large_buffer_layout:
                mojApp = (MOJApplication) getActivity().getApplication();
                mojApp.setBufferSec(9);
                updateBufferChecks();
                break;

            case R.id.medium_buffer_layout:
                mojApp = (MOJApplication) getActivity().getApplication();
                mojApp.setBufferSec(6);
                updateBufferChecks();
                break;

            case R.id.small_buffer_layout:
                mojApp = (MOJApplication) getActivity().getApplication();
                mojApp.setBufferSec(4);
                updateBufferChecks();
                break;

            case R.id.advanced_back_img:
                getFragmentManager().popBackStack();
                break;

            case R.id.init_advanced_setting:
                // This fragment implements the dialog's listener interface and is set as its
                // target before showing, so onConfirm and onDecline below are the dialog's
                // possible outcomes here.
                bufferDialog.setTargetFragment(this, 0);
                bufferDialog.show(getFragmentManager(), null);
                break;

            default:
                break;
        }
    }

    /**
     * Resets both settings to the application's defaults, the method from getPrimaryMethod and the
     * buffer from getDefaultBufferSec, then repaints both groups so the screen matches at once.
     */
    @Override
    public void onConfirm()
    {
        String userName = ((MOJApplication) getActivity().getApplication()).getPrimaryMethod();
        int bufferValue = ((MOJApplication) getActivity().getApplication()).getDefaultBufferSec();

        ((MOJApplication) getActivity().getApplication()).setPlaybackMethod(userName);
        ((MOJApplication) getActivity().getApplication()).setBufferSec(bufferValue);

        updatePlayModeChecks();
        updateBufferChecks();
    }

    /**
     * Declining the reset leaves both stored settings and the check marks unchanged.
     */
    @Override
    public void onDecline()
    {
    }

    /**
     * On open the entering view slides from x = slideWidth to 0 in 400 ms; on close the leaving
     * view slides from 0 to slideWidth. With a 1080-pixel container it starts or ends 1080 pixels
     * to the right. Other transitions fall back to the superclass.
     */
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim)
    {
        ObjectAnimator objectAnim;
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN && enter == true){
            objectAnim = ObjectAnimator.ofFloat(getView(), "x", slideWidth, 0);
            objectAnim.setDuration(400);
            return objectAnim;
        }
        else if(transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE && enter == false){
            objectAnim = ObjectAnimator.ofFloat(getView(), "x", 0, slideWidth);
            objectAnim.setDuration(400);
            return objectAnim;
        }
        return super.onCreateAnimator(transit, enter, nextAnim);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LayoutInflater layoutInflater = inflater;

        // The container is dereferenced here, so this fragment has to be added into a container
        // view; its width becomes the slide distance.
        slideWidth = container.getWidth();
        View view = layoutInflater.inflate(R.layout.fragment_advanced_setting, container, false);

        slideWidth = container.getWidth();
        //back button
        advancedBackImage = (ImageView) view.findViewById(R.id.advanced_back_img);
        advancedBackImage.setOnClickListener(this);


        LinearLayout playModeMenu = (LinearLayout) view.findViewById(R.id.change_play_mode_menu);

        // In single mode the whole play-mode menu is hidden, leaving only the buffer choices and
        // the reset link.
        if (((MOJApplication) getActivity().getApplication()).isSingleMode())
        {

            playModeMenu.setVisibility(View.GONE);
        }
        else
        {
            playModeMenu.setVisibility(View.VISIBLE);
        }

        //element - checks

        playModeOneCheck = (ImageView) view.findViewById(R.id.play_mode_one_check);
        // The check images share this listener, but onClick has no case for their ids, so a tap
        // landing on the image alone reaches the default branch and changes nothing.
        playModeOneCheck.setOnClickListener(this);

        playModeTwoCheck = (ImageView) view.findViewById(R.id.play_mode_two_check);
        playModeTwoCheck.setOnClickListener(this);

        largeBufferCheck = (ImageView) view.findViewById(R.id.large_buffer_check);
        largeBufferCheck.setOnClickListener(this);

        mediumBufferCheck = (ImageView) view.findViewById(R.id.medium_buffer_check);
        mediumBufferCheck.setOnClickListener(this);


        smallBufferCheck = (ImageView) view.findViewById(R.id.small_buffer_check);
        smallBufferCheck.setOnClickListener(this);

        // layouts for click

        playModeOneLayout = (LinearLayout) view.findViewById(R.id.play_mode_one_layout);
        playModeOneLayout.setOnClickListener(this);

        playModeTwoLayout = (LinearLayout) view.findViewById(R.id.play_mode_two_layout);
        playModeTwoLayout.setOnClickListener(this);

        largeBufferLayout = (LinearLayout) view.findViewById(R.id.large_buffer_layout);
        largeBufferLayout.setOnClickListener(this);

        mediumBufferLayout = (LinearLayout) view.findViewById(R.id.medium_buffer_layout);
        mediumBufferLayout.setOnClickListener(this);

        smallBufferLayout = (LinearLayout) view.findViewById(R.id.small_buffer_layout);
        smallBufferLayout.setOnClickListener(this);

        //initial settings
        initAdvancedSettingText = (TextView) view.findViewById(R.id.init_advanced_setting);
        initAdvancedSettingText.setOnClickListener(this);

        // A fresh dialog instance is made each time the view is created, replacing any earlier one
        // held in bufferDialog.
        bufferDialog = new InitialStateDialog();

        // Tablets follow the user's rotation; other devices are locked to portrait while this
        // screen is shown.
        if (((MOJApplication) getActivity().getApplication()).isTablet()) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
        else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Must run after all check images are looked up above, since both methods set their
        // visibility.
        updatePlayModeChecks();
        updateBufferChecks();

        // The root view has to be focusable in touch mode and hold focus, otherwise the key
        // listener below never receives the Back key.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN is handled, so one press pops once instead of again on
                // ACTION_UP; other keys return false and pass on.
                if (event.getAction() != KeyEvent.ACTION_DOWN){
                    return false;
                }
                switch(keyCode){
                    case KeyEvent.KEYCODE_BACK:
                        getFragmentManager().popBackStack();
                        return true;
                    default:
                        return false;
                }
            }
        });

        return view;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    /**
     * Shows exactly one of the three buffer marks: 9 shows large, 6 shows medium, and every other
     * value, such as 4 or 0, shows small.
     */
    private void updateBufferChecks()
    {
        int methodValue = ((MOJApplication) getActivity().getApplication()).getBufferSec();

        if (methodValue == 9)
        {
            largeBufferCheck.setVisibility(View.VISIBLE);
            mediumBufferCheck.setVisibility(View.GONE);
            smallBufferCheck.setVisibility(View.GONE);
        }
        else if (methodValue == 6)
        {
            largeBufferCheck.setVisibility(View.GONE);
            mediumBufferCheck.setVisibility(View.VISIBLE);
            smallBufferCheck.setVisibility(View.GONE);
        }
        else
        {
            largeBufferCheck.setVisibility(View.GONE);
            mediumBufferCheck.setVisibility(View.GONE);
            smallBufferCheck.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the first mark only for the exact string "METHOD1"; any other value shows the second.
     * A null method from the application would throw at equals.
     */
    private void updatePlayModeChecks()
    {
        String methodValue = ((MOJApplication) getActivity().getApplication()).getPlaybackMethod();

        if (methodValue.equals("METHOD1"))
        {
            playModeOneCheck.setVisibility(View.VISIBLE);
            playModeTwoCheck.setVisibility(View.GONE);
        }
        else
        {
            playModeOneCheck.setVisibility(View.GONE);
            playModeTwoCheck.setVisibility(View.VISIBLE);
        }
    }
}
