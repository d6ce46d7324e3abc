package app.util;

import com.google.android.gms.ads.AdListener;

/** Passes the banner's load result to its AdManager. */
public class BannerAdListener extends AdListener
{
	public final AdManager ads;

	public BannerAdListener(AdManager ads)
	{
		this.ads = ads;
	}

	@Override
	public void onAdLoaded()
	{
		ads.onBannerLoaded();
	}

	@Override
	public void onAdFailedToLoad(int errorCode)
	{
		ads.onBannerFailed(errorCode);
	}
}
