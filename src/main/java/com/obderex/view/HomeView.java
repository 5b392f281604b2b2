/*
 * Shows the home page: a loading animation until a tip of the day arrives, an optional ad, and a
 * fixed localized title. setupWidgets starts a TipOfTheDay whose callback, through post, stops the
 * animation and shows the tip on the UI thread. Message methods and clear do nothing here. destroy
 * releases the ad and stops the tip thread.
 */
package com.obderex.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obderex.ObdeRex;
import com.obderex.R;
import com.obderex.irc.Channel;
import com.obderex.thread.TipOfTheDay;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

public class HomeView extends ChannelView
{
	private ImageView mLoading;
	private TextView mTextView;
	private AnimationDrawable mAnimation;
	

	private TipOfTheDay mTip;

	public HomeView(Context context, AttributeSet attrs)
	{
		// Inflation from XML passes no controller, so controller-dependent methods of the base
		// class need the other constructor.
		super(context, null);
	}

	public HomeView(Context context, Channel controller)
	{
		super(context, controller);
	}

	@Override
	public void addMessageUI(CharSequence s) { }

	@Override
	public void addMessageUI(String s) { }

	@Override
	public void setupWidgets()
	{
		mTextView = (TextView) findViewById(R.id.totd);
		mLoading = (ImageView) findViewById(R.id.loading);

		// Build the version string
		TextView ver = (TextView) findViewById(R.id.version);
		ver.setText("version 3.3.4");

		String flavor = "";
		if (flavor.length() > 0)
		{
			ver.append(" ");
		}

		mAnimation = (AnimationDrawable) mLoading.getDrawable();

		AdView ad = (AdView) findViewById(R.id.ad);
		if (ad != null)
		{
			// Ads load only when the activity enables them; otherwise the ad view takes no space.
			if (ObdeRex.getInstance().isAdsEnabled())
			{
				AdRequest request = new AdRequest();
			    request.addKeyword("irc client");
				ad.loadAd(request);
			}
			else
			{
				ad.setVisibility(View.GONE);
			}
		}

		mTip = new TipOfTheDay(new TipOfTheDay.ITipOfTheDay()
		{
			@Override
			public void tipOfTheDayReceived(final CharSequence totd)
			{
				post(new Runnable()
				{
					@Override
					public void run()
					{
						// Stops the loading animation and replaces it with the tip text.
						mAnimation.stop();
						mLoading.setVisibility(View.GONE);
						if (mTextView != null)
						{
							mTextView.setVisibility(View.VISIBLE);
							mTextView.setText(totd);
						}
					}
				});
			}
		});
		mTip.start();
	}

	@Override
	protected int getLayout() { return R.layout.home; }

    @Override
	public CharSequence getTitle()
    {
        return getContext().getString(R.string.home);
    }

    @Override
    public CharSequence getDisplayName()
    {
        return getContext().getString(R.string.home);
    }

    private void stopThread()
    {
    	mTip.stop();
    }

    @Override
    public void clear() {}

	public void startAnimation()
	{
		// Posted so the animation starts on the UI thread, and only after setupWidgets has
		// assigned it.
		post(new Runnable()
		{
			@Override
			public void run()
			{
				if (mAnimation != null)
					mAnimation.start();
			}
		});
	}

	public void destroy()
	{
		AdView ad = (AdView) findViewById(R.id.ad);
		if (ad != null)
		{
			ad.destroy();
		}
		// Calls stop on mTip, so it requires setupWidgets to have run first.
		stopThread();
	}
}
