/*
 * Splash image fragment that chooses the image and the requested orientation by device type.
 * Tablets get user-chosen orientation and the landscape image unless the application reports
 * portrait. Phones are locked to portrait and always get the portrait image. The same orientation
 * request is made again after the image is chosen.
 */
package com.zennolor.avc.diga.main.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.moj.R;

public class SplashFragment extends Fragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with attachToRoot set to false, because the fragment manager attaches the
        // returned view to the container itself.
        View view = inflater.inflate(R.layout.fragment_splash, container, false);

        ImageView imgSplash = (ImageView)view.findViewById(R.id.image_splash);
        if (((MOJApplication)getActivity().getApplication()).isTablet()) {
            getActivity().setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER);
            if (!((MOJApplication)getActivity().getApplication()).isPortrait()) {
                imgSplash.setImageResource(R.drawable.landscape_splash_portrait);
            } else {
                imgSplash.setImageResource(R.drawable.splash_portrait);
            }
        } else {
            getActivity().setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            imgSplash.setImageResource(R.drawable.splash_portrait);
        }

        if (((MOJApplication)getActivity().getApplication()).isTablet()) {
            getActivity().setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER);
        } else {
            getActivity().setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        return view;

    }

}
