/*
 * Plays a video in a screen stripped of the host activity's chrome. When the view is created it
 * hides the sponsor area, the drawer and the action bar, then plays the path passed under the
 * argument key "indirizzo" with a MediaController attached. When the fragment pauses it pauses
 * playback and makes the three elements visible again, so the two callbacks must keep hiding and
 * showing the same elements.
 */
package com.pellaTia.apptc20.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.interfaces.BannerActivity;

public class PlayerFragment extends BasicFragment
{
    VideoView videoView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The host activity must implement BannerActivity, or this cast throws ClassCastException.
        BannerActivity activity =(BannerActivity)getActivity();
        activity.setSponsorVisibility(View.GONE);
        activity.setDrawerVisibility(View.GONE);
        getActivity().getActionBar().hide();
        View view = inflater.inflate(R.layout.playerlayout, container, false);
        // The fragment must be created with an arguments bundle; without one, getArguments()
        // returns null and this line throws.
        String indirizzo = getArguments().getString("indirizzo");
        videoView = (VideoView)view.findViewById(R.id.videoView);
        MediaController mediaController = new MediaController(getActivity());
        // Anchoring the controller to the video view positions the playback controls over it.
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setVideoPath(indirizzo);

        videoView.requestFocus();
        videoView.start();
        return view;
    }
    @Override
    public void onPause(){
        // Pausing keeps the current position, and the elements hidden in onCreateView are restored
        // before the superclass call.
        videoView.pause();
        getActivity().getActionBar().show();
        BannerActivity activity =(BannerActivity)getActivity();
        activity.setSponsorVisibility(View.VISIBLE);
        activity.setDrawerVisibility(View.VISIBLE);
        super.onPause();
    }
}
