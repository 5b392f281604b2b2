package com.obderex.fragment;

import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.obderex.ObdeRex;
import com.obderex.R;
import com.obderex.dialog.ServersDialog;
import com.obderex.thread.TipOfTheDay;

/**
 * The page shown while no server is open: the saved servers to connect to, the tip of the day,
 * the version and, unless the user has the premium version, an ad.
 */
public class HomeFragment extends PageFragment implements TipOfTheDay.ITipOfTheDay {
    private ImageView mLoading;
    private TextView mTextView;
    private AnimationDrawable mAnimation;
    private AdView mAdView;
    private TipOfTheDay mTip;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Kept in fields, because the tip arrives after this method has returned.
        mTextView = (TextView) view.findViewById(R.id.totd);
        mLoading = (ImageView) view.findViewById(R.id.loading);

        // Build the version string
        TextView ver = (TextView) view.findViewById(R.id.version);
        try {
            ver.setText("version " + getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
        }

        // An animation can only be started once its view is attached to the window.
        mAnimation = (AnimationDrawable) mLoading.getDrawable();
        mLoading.post(new Runnable() {
            @Override
            public void run() {
                mAnimation.start();
            }
        });

        // hideAd sets this argument to false, so a view built again has no ad.
        if (getArguments().getBoolean("ads_enabled")) {
            mAdView = new AdView(getActivity());
            AdRequest request = new AdRequest();
            request.addKeyword("irc client");
            mAdView.loadAd(request);
            ((ViewGroup) view.findViewById(R.id.ad)).addView(mAdView);
        }

        // The list of the saved servers is the servers dialog, embedded: added to a container, it
        // shows its own layout instead of a dialog. The child fragment manager restores it with
        // this fragment.
        if (getChildFragmentManager().findFragmentById(R.id.servers) == null) {
            // The check stops a second list from being added when the child manager has already
            // restored one.
            getChildFragmentManager()
                    .beginTransaction()
                    .add(R.id.servers, ServersDialog.newInstance(getActivity()))
                    .commit();
        }

        // A new thread for each view. close() stops it when the view is destroyed.
        mTip = new TipOfTheDay((ObdeRex) getActivity(), this);
        mTip.start();
    }

    @Override
    public void tipOfTheDayReceived(final CharSequence tipOfTheDay) {
        // The tip arrives on the thread of TipOfTheDay; the loading animation stops and the tip
        // replaces it.
        mLoading.post(new Runnable() {
            @Override
            public void run() {
                mAnimation.stop();
                mLoading.setVisibility(View.GONE);
                mTextView.setVisibility(View.VISIBLE);
                mTextView.setText(tipOfTheDay);
            }
        });
    }

    /**
     * Removes the ad, for good: a view created again later won't have one either.
     */
    public void hideAd() {
        // The arguments stay with the fragment, so the choice outlasts this view.
        getArguments().putBoolean("ads_enabled", false);

        if (mAdView != null) {
            mAdView.destroy();
            ((ViewGroup) mAdView.getParent()).removeView(mAdView);
            mAdView = null;
        }
    }

    @Override
    public CharSequence getTitle() {
        return getString(R.string.home);
    }

    /**
     * Stops the tip of the day thread and frees the ad.
     */
    @Override
    public void close() {
        // The fields are nulled, so running close() again does nothing.
        if (mTip != null) {
            mTip.stop();
            mTip = null;
        }

        if (mAdView != null) {
            mAdView.destroy();
            mAdView = null;
        }
    }

    @Override
    public void onDestroyView() {
        // The thread and the ad are released before the view goes away.
        close();
        super.onDestroyView();
    }
}
