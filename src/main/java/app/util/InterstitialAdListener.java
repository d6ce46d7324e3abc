package app.util;

import android.util.Log;

import com.google.android.gms.ads.AdListener;

/** Asks for the next interstitial once one was closed; logs failures in debug. */
public class InterstitialAdListener extends AdListener
{
	public final AdManager ads;

	public InterstitialAdListener(AdManager ads)
	{
		this.ads = ads;
	}

	@Override
	public void onAdFailedToLoad(int errorCode)
	{
		if(ads.debug) Log.d("AdManager", "Interstitial failed to load: " + errorCode);
	}

	@Override
	public void onAdClosed()
	{
		ads.loadInterstitial();
	}
}
